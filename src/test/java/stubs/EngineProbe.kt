package stubs

/** Reads what the engine stand-in (stubs/libmain.c) received: {lat, lon, acc, timeMs, count}. */
object EngineProbe { @JvmStatic external fun lastFix(): DoubleArray }
