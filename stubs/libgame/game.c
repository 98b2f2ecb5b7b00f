/* Stand-in for libgame, the game's native library (the Cocos2d-x engine and the Lua scripts), which
 * clientapp loads in its static block. The engine is not rebuilt here: this library is empty. */
