/*
 * Stand-in for the game engine's side of the socket bridge; the engine itself is not part of this
 * project. BaseThread reports here: haveBytes(0) when received bytes wait for Recv, haveBytes(1) on a
 * network error. The engine registers a listener that plays its part.
 */
package com.bf.sysfunc;

public class SysFunc {

    public interface Engine {
        void haveBytes(int state);
    }

    private static Engine engine;

    public static void setEngine(Engine e) {
        engine = e;
    }

    public static void haveBytes(int state) {
        if (engine != null) {
            engine.haveBytes(state);
        }
    }
}
