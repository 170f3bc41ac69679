/*
 * Stand-in for libgnustl_shared, the shared GNU C++ runtime that the real libralrovex was linked
 * against (CApi loads it first). The stand-in libralrovex is plain C and needs nothing from it, so
 * this library is empty; it exists so that CApi's System.loadLibrary("gnustl_shared") succeeds.
 */
