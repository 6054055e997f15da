/*
 * Sends the game's player, pouch, unlock and challenge data to a JSON backend over HTTP POST and
 * applies the server's replies to local game state and the GameActivity UI. Each public method
 * builds a JSONObject and hands it, with an Action, to execute (or executeSupersonic), which
 * queues the request on one background thread. That thread posts the request, reads the reply and
 * either reports an error or dispatches on the Action. The dispatch updates Storage, Pouch,
 * Upgrades and Stages, stores counters, or calls a callback. Handlers that touch the UI re-post
 * their work with runOnUiThread, and the shutdown flag and the stored counters are read and
 * written while holding the BackendLink lock.
 */
package com.soltenia.speedx;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.Upgrades;
import com.gamelion.speedx3d.R;
import com.tapjoy.TapjoyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide client obtained through getInstance. Its public request methods return at once:
 * every network call and reply handling happens later on the single executor thread, in the order
 * the requests were queued.
 */
public class BackendLink {

	private static final String TAG = "BackendLink";
	private static final boolean VERBOSE = false;
	/**
	 * Base address for game requests, overridable through a system property; execute appends the
	 * Action name to it, so a challenge_create request is posted to this base followed by
	 * challenge_create.
	 */
	private static final String BACKEND_URI = System.getProperty("speedx.backend.uri", "https://backend.example/");
	/**
	 * The default ends in a query parameter, so JSONHttpPost appends the URL-encoded JSON message
	 * directly after it instead of sending a body.
	 */
	private static final String SUPERSONIC_URI = System.getProperty("speedx.supersonic.uri", "http://offers.example/ssonic/engine2.php?msg=");
	/**
	 * A single worker thread means requests never overlap, and a reply handler always finishes
	 * before the next queued request is sent.
	 */
	private ExecutorService service = Executors.newSingleThreadExecutor();
	/**
	 * Set once by shutdown; reply handlers check it under the lock and apply nothing after it is
	 * set.
	 */
	private boolean shutdown = false;
	/**
	 * One shared client reused for all requests; it is built in the private constructor with the
	 * timeouts set there.
	 */
	private HttpClient client;
	private static BackendLink instance;
	/**
	 * Both counters are written only by profile_update replies on the worker thread, so they hold
	 * the last server values and stay 0 until such a reply arrives.
	 */
	private int oneHourChallenges = 0;
	private int multiplayerScore = 0;
	
	/**
	 * onError runs on the executor thread, not the UI thread. It fires when the reply holds an
	 * "error" object, when the HTTP status is not 200, or when any exception is thrown while
	 * sending or handling.
	 */
	public interface Callback {
		void onError();
	}
	
	/**
	 * execute casts the callback given with challenges_list to this type, so listChallenges must
	 * receive an implementation of it.
	 */
	public interface ChallengesListCallback extends Callback {
		void onChallengesListReceived(JSONObject response);
	}

    /**
     * Used only for challenges_history replies; the method name matches the list callback but the
     * two types are distinct and not interchangeable.
     */
    public interface ChallengesHistoryCallback extends Callback {
        void onChallengesListReceived(JSONObject response);
    }

	public interface ChallengeFinishCallback extends Callback {
		void onChallengeStatusReceived(JSONObject response);
	}
	
	/**
	 * Lazily creates the instance under the class lock. Because shutdown clears the field, the
	 * next call after a shutdown builds a fresh instance with a new executor and client.
	 */
	public static synchronized BackendLink getInstance() {
		if (null == instance) {
			instance = new BackendLink();
		}
		return instance;
	}
	
	
	
	/**
	 * Only queues the request when not shut down and Storage reports a connection; otherwise it
	 * silently does nothing. No callback is passed, so errors go through the GameActivity error
	 * path.
	 */
	public void updateSupersonic(Context context){
		
		try {
			synchronized (this) {
				if (!shutdown && Storage.isConnected() ) {

					JSONObject data =  createSupersonicData(context);

					executeSupersonic(context, Action.profile_update, data, null);

				}
			}
		} catch (JSONException e) {
			// JSON building errors are rethrown unchecked on the caller's thread; network errors
			// never reach here because they happen later on the worker.
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Sends the full local profile under profile_login. Its reply is handled by
	 * handeLoginResponse, which decides whether to merge the server profile or ask the player.
	 */
	public void login(Context context, String playerId, String playerAlias, String oldPlayerId, String oldPlayerAlias, boolean clearData) {
		try {
			synchronized (this) {
				if (!shutdown && Storage.isConnected () ) {
					// Clearing happens before createPlayerData runs, so with clearData the
					// uploaded pouch, stages and upgrades are the emptied local state rather than
					// the old progress.
					if (clearData) {
                        Storage.getPouch().clear();
                        Upgrades.clear();
						Stages.clear();
					}

					JSONObject data = createPlayerData(context, playerId, playerAlias, oldPlayerId, oldPlayerAlias);
					execute(context, Action.profile_login, data, null);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Uploads the current profile without old id or alias; the reply refreshes oneHourChallenges
	 * and possibly multiplayerScore.
	 */
	public void update(Context context, String playerId, String playerAlias) {
		try {
			synchronized (this) {
				if (!shutdown && Storage.isConnected()  ) {
					JSONObject data = createPlayerData(context, playerId, playerAlias, null, null);
					execute(context, Action.profile_update, data, null);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Unlike login and update, this runs without the shutdown or connection check and without the
	 * lock. It applies the given server reply to local state on the calling thread first, then
	 * tells the server which device now owns the profile. The context must be a GameActivity
	 * because syncPlayer needs one.
	 */
	public void synchronize(Context context, String playerId, JSONObject data) {
		try {
			
			// sync local device with remote one
			
			syncPlayer((GameActivity) context, data);
            // The request carries only playerId and this device's id, so the server learns the
            // ownership change without a profile upload. No success case handles
            // profile_synchronize, so only failures have any effect.
            JSONObject requestData = new JSONObject();
            Log.i("glGooglePlay", "playerId: " + playerId+ ", uuid: " + TapjoyUtil.getDeviceId(context));
            requestData.put("playerId", playerId);
            requestData.put("uuid", TapjoyUtil.getDeviceId(context));
			execute(context, Action.profile_synchronize, requestData, null);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Sends both the previous and the new pouch so the server can see the change. The server's
     * pouch in the reply is then merged into the local pouch on the worker thread.
     */
    public void updatePouch(Context context, String playerId, Pouch before, Pouch after) {
        try {
            JSONObject data = createPouchUpdateData(context, playerId, before, after);
            execute(context, Action.profile_update_pouch, data, null);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The contestant is optional; without one, only playerId, difficulty and stake are sent. A
     * successful reply starts the run through handeChallengeStartRunResponse with direct set to
     * true.
     */
    public void createChallenge(Context context, String playerId, User contestant, int difficulty, int stake) {
        try {
            JSONObject data = new JSONObject();
            data.put("playerId", playerId);
            if (null != contestant) {
                data.put("contestant", contestant.resourceID());
                data.put("contestantAlias", contestant.name);
            }
            data.put("difficulty", difficulty);
            data.put("stake", stake);
            execute(context, Action.challenge_create, data, null);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Same Action as createChallenge plus the original challenge id under "rematch". Here
	 * contestant is required, because its fields are read without a null check.
	 */
	public void createRematch(Context context, String playerId, User contestant, long originalChallengeId, int difficulty, int stake) {
		try {
			JSONObject data = new JSONObject();
			data.put("playerId", playerId);
			data.put("contestant", contestant.resourceID());
            data.put("contestantAlias", contestant.name);
			data.put("difficulty", difficulty);
			data.put("stake", stake);
            data.put("rematch", originalChallengeId);
			execute(context, Action.challenge_create, data, null);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
    
    /**
     * On success the worker closes the open-challenges window, then starts the run with direct set
     * to false.
     */
    public void acceptChallenge(Context context, String playerId, long challengeId) {
    	try {
			JSONObject data = new JSONObject();
			data.put("playerId", playerId);
			data.put("challengeId", challengeId);
			execute(context, Action.challenge_accept, data, null);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Reports a score under challenge_open. No success case exists for this Action, so only errors
     * have a visible effect.
     */
    public void openChallenge(Context context, long challengeId, int score) {
    	try {
    		JSONObject data = new JSONObject();
    		data.put("id", challengeId);
    		data.put("result", score);
    		execute(context, Action.challenge_open, data, null);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * The reply goes only to the callback. The callback must be non-null and of this type, because
     * the success path casts it without checking.
     */
    public void finishChallenge(Context context, long challengeId, int score, ChallengeFinishCallback callback) {
    	try {
    		JSONObject data = new JSONObject();
    		data.put("id", challengeId);
    		data.put("result", score);
    		execute(context, Action.challenge_finish, data, callback);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * The cursor is sent only when non-null, so passing null asks for the first page and a
     * previous reply's cursor asks for the next.
     */
    public void listChallenges(Context context, String playerId, String cursor, ChallengesListCallback callback) {
    	try {
    		JSONObject data = new JSONObject();
    		data.put("playerId", playerId);
    		if (null != cursor) {
    			data.put("cursor", cursor);
    		}
    		
    		execute(context, Action.challenges_list, data, callback);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }

    public void challengesHistory(Context context, String playerId, ChallengesHistoryCallback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("playerId", playerId);

            execute(context, Action.challenges_history, data, callback);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Plain reads of values written on the worker thread; both return 0 until a profile_update
     * reply has been handled.
     */
    public int GetOneHourChallenges(){
    	return oneHourChallenges;
    }
    public int GetMultiplayerScore(){
    	return multiplayerScore;
    }
    @Deprecated
    public void clearAdFree(Context context, String playerId) {
    	try {
    		JSONObject data = new JSONObject();
    		data.put("playerId", playerId);
    		execute(context, Action.profile_clear_adfree, data, null);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Fire-and-forget: there is no success handling for profile_update_adfree, and errors use the
     * default message path.
     */
    public void updateAdFree(Context context, String playerId, boolean adFree) {
    	try {
    		JSONObject data = new JSONObject();
    		data.put("playerId", playerId);
    		data.put("adFree", adFree);
    		execute(context, Action.profile_update_adfree, data, null);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Its errors never show a message because allowErrorMsg excludes this Action. A prize in the
     * reply is applied on the UI thread by handleCheckChallengesStatus.
     */
    public void checkChallengesStatus(Context context, String playerId) {
    	try {
    		JSONObject data = new JSONObject();
    		data.put("playerId", playerId);
    		execute(context, Action.profile_check_challenges_status, data, null);
    	} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }

    public void uploadContestScore(Context context, String playerId, int score) {
        try {
            JSONObject data = new JSONObject();
            data.put("playerId", playerId);
            data.put("score", score);
            execute(context, Action.contest_score, data, null);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With resultExpected set, the reply reaches ProfileActivateAppleadsCallback; without it, the
     * success reply is ignored and errors show the normal messages.
     */
    public void activateAppLeads(Context context, String playerId, boolean resultExpected) {
    	try {
    		JSONObject data = new JSONObject();
    		data.put("playerId", playerId);
    		if (resultExpected) {
        		ProfileActivateAppleadsCallback cb = new ProfileActivateAppleadsCallback();
        		execute(context, Action.profile_activate_appleads, data, cb);
    		} else {
    			execute(context, Action.profile_activate_appleads, data, null);
    		}
    	} catch (JSONException e) {
			throw new RuntimeException(e);
		}
    }
    
	
	/**
	 * Setting the flag under the same lock that the reply handlers take means no handler applies a
	 * result after this returns. shutdownNow interrupts the worker, and clearing instance lets
	 * getInstance start over.
	 */
	public void shutdown() {
		synchronized (BackendLink.this) {
			shutdown = true;
			service.shutdownNow();
			instance = null;
		}
	}

    /**
     * Its onError does nothing, so failures of this request are dropped silently rather than shown
     * to the player.
     */
    public static class ProfileActivateAppleadsCallback implements Callback {

    	public void onError() { }

    	/**
    	 * Called on the worker thread, not the UI thread. It reads "activate" with optBoolean, so
    	 * a missing or non-boolean value counts as false and nothing is notified.
    	 */
    	public void onProfileActivateAppleads(Context context, JSONObject response) {
    		boolean activated = response.optBoolean("activate");
    		if (activated) {
    			((GameActivity) context).notifyAppLeadsActivated();
    		}
    	}
    }
	
	/**
	 * Core request path. The runnable adds packageId, posts the JSON to BACKEND_URI plus the
	 * Action name, and reads the whole body as UTF-8. It then takes one of three routes: the error
	 * branch, the success switch under the lock, or the catch block. Each route gives a non-null
	 * callback the chance to report the result.
	 */
	private void execute(final Context context, final Action request, final JSONObject data, final Callback cb) {
		service.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// This runs on the worker thread and writes into the caller's object, so a
					// data object must not be reused or changed after it has been queued.
					data.put("packageId", context.getPackageName());
					HttpResponse response = client.execute(new JSONHttpPost(BACKEND_URI, request.toString(), data));
					
					int status = response.getStatusLine().getStatusCode();
					// A non-200 status is turned into an IOException so that it takes the same
					// catch path as a network failure.
					if (200 != status) {
						throw new IOException("Server error " + response.getStatusLine());
					}
					
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					InputStreamReader reader = new InputStreamReader(content, "utf-8");
					BufferedReader in = new BufferedReader(reader);
					StringBuilder buffer = new StringBuilder();
		            String line = null;
		            // readLine drops line breaks; that is harmless for JSON, whose tokens do not
		            // depend on newlines.
		            while ((line = in.readLine()) != null) {
		            	buffer.append(line);
		            }
		            in.close();
		            
		            String json = buffer.toString();
		            JSONObject responseData = new JSONObject(json);
		            if (responseData.has("error")) {
		            	// A callback takes precedence: when one is given, the error code is never
		            	// read and no dialog is shown.
		            	if (null != cb) { 
		            		cb.onError();
		            	}
		            	else if (context instanceof GameActivity) {
			            	JSONObject error = responseData.getJSONObject("error");
			            	int code = error.getInt("code");
			            	// Codes 1 and 4 are shown for every Action, while 5 and the other
			            	// codes respect allowErrorMsg. For example, a code-5 error on
			            	// profile_update_pouch shows nothing.
			            	switch (code) {
			            		case 1:
                                    ((GameActivity) context).notifyError(context.getResources().getString(R.string.error_insufficient_funds), null);
                                    break;
			            		case 4:
			            			// Choosing the negative button on the "already accepted"
			            			// dialog refreshes the open-challenges window so the stale
			            			// challenge disappears.
			            			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            				
			            				@Override
			            				public void onClick(DialogInterface dialog, int which) {
			            			    	if (DialogInterface.BUTTON_NEGATIVE == which) {
			            			    		((GameActivity) context).refreshOpenChallengesWindow();
			            			    	}
			            			    }
			            			  };
			            			((GameActivity) context).notifyError(context.getResources().getString(R.string.error_already_accepted), listener);
			            			break;
                                // Code 5 shows the server's own "msg" text. getString throws if
                                // msg is absent, which sends the request into the catch block and
                                // its connection-error path.
                                case 5:
                                    if (allowErrorMsg(request)){
                                        ((GameActivity) context).notifyError(error.getString("msg"), null);
                                    }
                                    break;
			            		default:
                                    if (allowErrorMsg(request)) {
                                        ((GameActivity) context).notifyError(null, null);
                                    }
			            			break;
			            	}
		            	}
		            } else {
			            // The lock plus the flag check keeps a reply that arrives during shutdown
			            // from changing state after shutdown has returned.
			            synchronized (BackendLink.this) {
			            	if (!shutdown) {
				            	switch (request) {
				            		case profile_login:
                                        handeLoginResponse((GameActivity)context, responseData);
										break;
									case profile_update:
										// getInt throws if either field is missing, so a partial
										// reply ends in the catch block instead of storing a
										// default.
										oneHourChallenges = responseData.getInt("oneHourChallenges");
                                        // The score only increases, and each increase is submitted
                                        // to the leaderboard. With a stored 120, a reply of 150
                                        // stores and submits 150, while a reply of 100 changes
                                        // nothing.
                                        if (responseData.getInt("multiplayerScore") > multiplayerScore) {
                                            multiplayerScore = responseData.getInt("multiplayerScore");
                                            ((GameActivity)context).submitScore(((GameActivity)context)
                                                    .getString(R.string.leaderboard_multiplayer), responseData.getInt("multiplayerScore"));
                                        }
										break;
                                    // The server pouch is merged into the local one right here on
                                    // the worker thread; errors for this Action stay silent
                                    // through allowErrorMsg.
                                    case profile_update_pouch:
                                        Pouch updatedPouch = new Pouch(responseData.getJSONObject("pouch"));
                                        Pouch serverPouch = Storage.getPouch();
                                        serverPouch.sync(updatedPouch);
                                        break;
                                    case profile_check_challenges_status:
                                        handleCheckChallengesStatus((GameActivity)context, responseData);
                                    	break;
                                    case profile_activate_appleads:
                                        if (null != cb) {
                                            ((ProfileActivateAppleadsCallback) cb).onProfileActivateAppleads(context, responseData);
                                        }
                                    	break;
                                    // Both create and accept share one handler; the boolean tells
                                    // ChallengeModeConfig whether this player created the
                                    // challenge (true) or accepted it (false).
                                    case challenge_create:
        								handeChallengeStartRunResponse((GameActivity) context, responseData, true);
        								break;
                                    case challenge_accept:
                                        ((GameActivity)context).dissmisOpenChallengesWindow();
                                        handeChallengeStartRunResponse((GameActivity) context, responseData, false);
                                        break;
                                    // These three casts rely on the public method having passed a
                                    // callback of the matching interface; the reply object is
                                    // handed over as is.
                                    case challenge_finish:
                                        ((ChallengeFinishCallback)cb).onChallengeStatusReceived(responseData);
                                        break;
                                    case challenges_list:
                                        ((ChallengesListCallback)cb).onChallengesListReceived(responseData);
                                        break;
                                    case challenges_history:
                                        ((ChallengesHistoryCallback)cb).onChallengesListReceived(responseData);
                                        break;
				            	}
			            	}
			            }
		            }
					
				} catch (Exception e) {
					// With a callback, every failure goes only to onError. Without one, the
					// connection-error notice appears only for Actions that allowErrorMsg permits
					// and only when the context is a GameActivity.
					e.printStackTrace();
					if (null != cb) {
						cb.onError();
					}
					else if (allowErrorMsg(request) && context instanceof GameActivity) {
						((GameActivity) context).notifyConnectionError();
					}
				}
			}
		});
	}

	/**
	 * Same send, read and error flow as execute, but the JSON message travels URL-encoded in the
	 * address instead of a body, and packageId is not added. A successful profile_update reply is
	 * only logged. This path has no special case for error code 4, so it falls to the default.
	 */
	private void executeSupersonic(final Context context, final Action request, final JSONObject data, final Callback cb) {
		service.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Passing null as the data makes JSONHttpPost take its query-string branch and
					// encode data.toString() as the request text.
					HttpResponse response = client.execute(new JSONHttpPost(SUPERSONIC_URI, data.toString(), null));

					int status = response.getStatusLine().getStatusCode();
					if (200 != status) {
						throw new IOException("Server error " + response.getStatusLine());
					}

					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					InputStreamReader reader = new InputStreamReader(content, "utf-8");
					BufferedReader in = new BufferedReader(reader);
					StringBuilder buffer = new StringBuilder();
					String line = null;
					while ((line = in.readLine()) != null) {
						buffer.append(line);
					}
					in.close();

					String json = buffer.toString();
					JSONObject responseData = new JSONObject(json);
					if (responseData.has("error")) {
						if (null != cb) {
							cb.onError();
						}
						else if (context instanceof GameActivity) {
							JSONObject error = responseData.getJSONObject("error");
							int code = error.getInt("code");
							switch (code) {
								case 1:
									((GameActivity) context).notifyError(context.getResources().getString(R.string.error_insufficient_funds), null);
									break;
								case 5:
									if (allowErrorMsg(request)){
										((GameActivity) context).notifyError(error.getString("msg"), null);
									}
									break;
								default:
									if (allowErrorMsg(request)) {
										((GameActivity) context).notifyError(null, null);
									}
									break;
							}
						}
					} else {
						synchronized (BackendLink.this) {
							if (!shutdown) {
								switch (request) {
									case profile_update:
                                        Log.i("Supersonic", "responseData" + responseData);
                                        break;
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (null != cb) {
						cb.onError();
					}
					else if (allowErrorMsg(request) && context instanceof GameActivity) {
						((GameActivity) context).notifyConnectionError();
					}
				}
			}
		});
	}
    
    /**
     * Runs on the UI thread because it may open a dialog or change displayed state. A missing
     * "player" object or "uuid" throws JSONException, which becomes a connection error.
     */
    private static void handeLoginResponse(final GameActivity activity, final JSONObject response) {
    	activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String deviceId = TapjoyUtil.getDeviceId(activity);
				try {
					JSONObject remoteProfile = response.getJSONObject("player");
					
					if (null == remoteProfile) {
						activity.notifyConnectionError();
					} else {
						
						String remoteDeviceId = remoteProfile.getString("uuid");
						
						// When the server profile was last owned by this device it is merged at
						// once. Otherwise the activity is asked to handle the conflict with the
						// full reply.
						if (deviceId.equals(remoteDeviceId)) {
							syncPlayer(activity, response);
						} else {
							activity.notifyProfileSync(response);
						}
					}
				} catch (JSONException e) {
					activity.notifyConnectionError();
				}
			}
		});
    	
    }

    /**
     * Applies a prize only when the reply has both "finishedChallengesPrize" and "pouch"; a
     * malformed pouch is ignored and leaves the local pouch untouched.
     */
    private static void handleCheckChallengesStatus(final GameActivity activity, final JSONObject response) {
    	activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (response.has("finishedChallengesPrize")) {
					if (response.has("pouch")) {
						try {
                            Pouch updatedPouch = new Pouch(response.getJSONObject("pouch"));
                            Pouch serverPouch = Storage.getPouchSafe(activity);
                            serverPouch.sync(updatedPouch);
						} catch (JSONException e) {
							//ignore
						}
					}
				}
			}
    	});
    }
    
    /**
     * Deducts the stake locally, builds the run configuration from the server's challenge object
     * and starts the run, all on the UI thread. Any missing field becomes a connection error
     * before credits are spent.
     */
    private static void handeChallengeStartRunResponse(final GameActivity activity, final JSONObject response, final boolean direct) {
    	activity.runOnUiThread(new Runnable() {
    		
    		@Override
    		public void run() {
    			try {
    				JSONObject challenge = response.getJSONObject("challenge");
    				
    				if (null == challenge) {
    					activity.notifyConnectionError();
    				} else {
    					int difficulty = challenge.getInt("difficulty");
    					long challengeId = challenge.getLong("id");
    					long randomSeed = challenge.getLong("rseed");
    					int stake = challenge.getInt("stake");
    					int contenderResult = challenge.getInt("contenderResult");
    					// The deduction is capped at the current balance so it never goes
    					// negative: with balance 30 and stake 50, only 30 is spent.
    					Storage.getPouch().spendCredits(Math.min(Storage.getPouch().getBalance(), stake)); // reduce stake credits
    					ChallengeModeConfig cfg = ChallengeModeConfig.create(difficulty, direct, challengeId, randomSeed, contenderResult, -1, stake);
    					activity.notifyRunChallenge(cfg);
    				}
    			} catch (JSONException e) {
    				activity.notifyConnectionError();
    			}
    		}
    	});
    }
	
	/*
	 * 
	 * post data format:
	 * 
	 * {
	 * 
	 * 	"id": "1111",
	 * 	"alias": "player", 
	 *  "uuid": "8888",
	 *  "pouch": { ... },
	 *  "unlockables": {
	 *  	"stages": [0, 1, 3, 4, 5], 
	 *  	"upgrades": [4,5,7,8],
	 *  	"adFree": false
	 * },
	 * "oldId": "5555", // old user id if previously logged in with different id
	 * "oldAlias": "player2" // old alias if previously logged in with different id
	 * }
	 *   
	 * 
	 */
	
	private static JSONObject createPlayerData(Context context, String playerId, String playerAlias, String oldPlayerId, String oldPlayerAlias) throws JSONException {
		// The shape of the result is described in the comment above. Alias, oldId and oldAlias are
		// included only when non-null, and the device id comes from TapjoyUtil.
		JSONObject data = new JSONObject();
		data.put("id", playerId);
        if (null != playerAlias) {
            data.put("alias", playerAlias);
        }
		data.put("uuid", TapjoyUtil.getDeviceId(context));
        data.put("pouch", Storage.getPouch().toJSON());

        JSONObject unlockables = new JSONObject();
        unlockables.put("stages", toJSONArray(Stages.getData()));
        unlockables.put("upgrades", toJSONArray(Upgrades.getData()));
        // The server stores ad-free, the inverse of the local ads-enabled flag.
        unlockables.put("adFree", !Storage.areAdsEnabled());

		data.put("unlockables", unlockables);
		if (null != oldPlayerId) {
			data.put("oldId", oldPlayerId);
		}
		if (null != oldPlayerAlias) {
			data.put("oldAlias", oldPlayerAlias);
		}

		return data;
	}

    /**
     * The context is not used; the before and after pouches are serialized in full.
     */
    private static JSONObject createPouchUpdateData(Context context, String playerId, Pouch before, Pouch after) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("playerId", playerId);
        data.put("old", before.toJSON());
        data.put("pouch", after.toJSON());
        return data;
    }

	/**
	 * Builds the message sent by updateSupersonic: the fixed "mid" value and this device's id
	 * under "params".
	 */
	private static JSONObject createSupersonicData(Context context) throws JSONException {
		JSONObject data = new JSONObject();

		data.put("mid", 4);

		JSONObject params = new JSONObject();
		params.put("uid", TapjoyUtil.getDeviceId(context));
		data.put("params", params);

		return data;
	}
	
	/**
	 * Copies the values in order; an empty array gives an empty JSONArray.
	 */
	private static JSONArray toJSONArray(int[] values) {
		JSONArray array = new JSONArray();
		for (int value : values) {
			array.put(value);
		}
		return array;
	}
	
	/**
	 * getInt throws on any element that is not a number, failing the whole conversion.
	 */
	private static int[] toIntArray(JSONArray array) throws JSONException {
		int[] values = new int[array.length()];
		
		for (int index = 0; index < values.length; index++) {
			values[index] = array.getInt(index);
		}
		
		return values;
	}

    /**
     * Returns false for background requests whose failures should not interrupt the player.
     * Callers apply it only to code 5, the default error case and the connection-error notice.
     */
    private static boolean allowErrorMsg(Action request) {
        return  Action.profile_clear_adfree != request &&
                Action.profile_update_pouch != request &&
                Action.profile_check_challenges_status != request;

    }
	
	/**
	 * The constant's name is sent verbatim as the last part of the request address through
	 * toString, so renaming a constant changes which server action is called.
	 */
	public enum Action {
		profile_login,
		profile_get,
		profile_update,
        profile_update_pouch,
        profile_clear_adfree,
        profile_update_adfree,
        profile_synchronize,
        profile_check_challenges_status,
        profile_activate_appleads,
		challenge_create,
		challenge_open,
		challenge_info,
		challenge_accept,
		challenge_finish,
		challenges_list,
		challenges_history,
        contest_score
	}
	
	/**
	 * Does nothing unless Storage reports a connection. The pouch, "unlockables" and "stages" are
	 * required and throw if absent, while "upgrades" and "adFree" are optional.
	 */
	private static void syncPlayer(GameActivity activity, JSONObject data) throws JSONException {
		if (Storage.isConnected()) {
            JSONObject playerData = data.getJSONObject("player");

            Pouch updatedPouch = new Pouch(playerData.getJSONObject("pouch"));
            Pouch sourcePouch = Storage.getPouch();
            sourcePouch.sync(updatedPouch);

            JSONObject unlockablesData = playerData.getJSONObject("unlockables");
            if (unlockablesData.has("upgrades")) {
                int[] upgradesArray = toIntArray(unlockablesData.getJSONArray("upgrades"));
                Upgrades.sync(upgradesArray);
            }

            // Only turns ads off: a server value of true bumps the ad-free counter when ads are
            // still on, and false never re-enables them.
            boolean adFree = unlockablesData.optBoolean("adFree", false);
            if (adFree) {
        		if (Storage.areAdsEnabled()) {
        			Storage.updateAdFreeCounter(1);
        		}
            }

            Stages.sync(toIntArray(unlockablesData.getJSONArray("stages")));


            // Runs after all merging so listeners see the synced state. The same reply is then
            // checked for a prize, which is applied on the UI thread.
            activity.notifyLoggedIn();
            handleCheckChallengesStatus(activity, data);
		}
	}
	
	/**
	 * Builds the shared client: a 10 second connect timeout, a 15 second read timeout and a 64 KiB
	 * socket buffer.
	 */
	private BackendLink() {
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
	    HttpConnectionParams.setSoTimeout(httpParams, 15000);
	    HttpConnectionParams.setSocketBufferSize(httpParams, 65536);
	    client = new DefaultHttpClient(httpParams);
	}
	
	/**
	 * Both branches set the same JSON content type, so it is sent even when there is no body.
	 */
	private class JSONHttpPost extends HttpPost {
        public JSONHttpPost(String uri, String request, JSONObject data) throws IOException, URISyntaxException {
        	 if (data != null) {
        		// In body mode the request text is a path suffix, such as an Action name, and the
        		// JSON data is the UTF-8 body.
        		setURI(new URI(uri + request));
             	setHeader("Content-Type", "application/json;charset=utf-8");
             	setEntity(new StringEntity(data.toString(), "utf-8"));
        	 } else {
        		 // no body: the request string is URL-encoded into the query
        		 String content = URLEncoder.encode(request, "UTF-8");
             	// The encoded text is placed after SUPERSONIC_URI's trailing query parameter; for
             	// example, a "{" in the message is sent as %7B.
             	setURI(new URI(uri + content));
             	setHeader("Content-Type", "application/json;charset=utf-8");
        	 }
        }
    }
	
}
