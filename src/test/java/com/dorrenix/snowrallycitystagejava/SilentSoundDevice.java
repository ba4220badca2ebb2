package com.dorrenix.snowrallycitystagejava;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests, which run where Java Sound finds none: MicroEmulator plays the game's
 * WAV sounds through a javax.sound Clip, and without one the game gets no Player at all. The clips
 * here play nothing and never end; they report no line events, so MicroEmulator's Player stops and
 * starts again as a MIDP Player does (MicroEmulator closes its Player on a clip's STOP event).
 */
public class SilentSoundDevice extends MixerProvider {

    /**
     * The empty body is needed because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        // Every call gives a new mixer with its own state.
        return (Mixer) line(Mixer.class);
    }

    static Object line(Class type) {
        // Every proxy gets a fresh State, so each clip keeps its own open, running and format.
        return Proxy.newProxyInstance(SilentSoundDevice.class.getClassLoader(), new Class[] { type },
                new State());
    }

    /** What a mixer or a clip answers: a clip is open, running or not, and holds its format. */
    static final class State implements InvocationHandler {
        boolean open, running;
        AudioFormat format;

        public Object invoke(Object self, Method m, Object[] args) {
            String n = m.getName();
            // A proxy routes equals, hashCode and toString through invoke too, so they answer by
            // identity here.
            if (n.equals("equals")) return Boolean.valueOf(self == args[0]);
            if (n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(self));
            if (n.equals("toString")) return "silent " + m.getDeclaringClass().getSimpleName();
            if (n.equals("getMixerInfo")) return INFO;
            // The mixer supports only line types that a Clip can stand for.
            if (n.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class));
            // NOT_SPECIFIED means the number of lines has no limit.
            if (n.equals("getMaxLines")) return Integer.valueOf(AudioSystem.NOT_SPECIFIED);
            if (n.equals("getLine")) return line(Clip.class);
            if (n.equals("getSourceLineInfo")) return new Line.Info[] { new DataLine.Info(Clip.class, null) };
            if (n.equals("getTargetLineInfo")) return new Line.Info[0];
            if (n.equals("getSourceLines") || n.equals("getTargetLines")) return new Line[0];
            if (n.equals("getLineInfo")) return new DataLine.Info(Clip.class, format);
            if (n.equals("getControls")) return new Control[0];
            // This answers as Java Sound does for a control type that is not supported.
            if (n.equals("getControl")) throw new IllegalArgumentException("no controls");
            if (n.equals("open")) {
                open = true;
                // The format is kept only when the clip is opened from a stream.
                if (args != null && args[0] instanceof AudioInputStream) {
                    format = ((AudioInputStream) args[0]).getFormat();
                }
            }
            if (n.equals("close")) open = running = false;
            // Starting or looping runs the clip only if it is open.
            if (n.equals("start") || n.equals("loop")) running = open;
            if (n.equals("stop")) running = false;
            if (n.equals("isOpen")) return Boolean.valueOf(open);
            if (n.equals("isRunning") || n.equals("isActive")) return Boolean.valueOf(running);
            if (n.equals("getFormat")) return format;
            // Every other method gives its return type's default. Listeners are never kept, so no
            // line event is ever sent.
            Class r = m.getReturnType();
            if (r == boolean.class) return Boolean.FALSE;
            if (r == int.class) return Integer.valueOf(0);
            if (r == long.class) return Long.valueOf(0);
            if (r == float.class) return Float.valueOf(0);
            return null;
        }
    }
}
