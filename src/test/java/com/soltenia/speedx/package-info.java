/** All tests draw for real, and so share one Robolectric sandbox. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.soltenia.speedx;

import org.robolectric.annotation.GraphicsMode;
