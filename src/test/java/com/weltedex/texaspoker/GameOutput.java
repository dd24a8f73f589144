package com.weltedex.texaspoker;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reads the lines that the stand-in game library prints through System.out while a test runs, and
 * waits for work that answers on the main thread.
 */
public class GameOutput extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
        System.out.print(printed);
    }

    public boolean printed(String line) {
        return count(line) > 0;
    }

    public int count(String line) {
        return printed.toString().split(java.util.regex.Pattern.quote(line + System.lineSeparator()), -1).length - 1;
    }

    /** Runs the main looper until the game library has printed the line, for five seconds at most. */
    public void await(String line) {
        await(() -> printed(line));
        assertTrue("the game did not hear " + line, printed(line));
    }

    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
