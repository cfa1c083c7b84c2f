/*
 * Stand-in for j$.time.DesugarLocalTime, the desugared-library helper that D8 names for
 * LocalTime.ofInstant on older Android. The served desugar_jdk_libs holds it as java.time.DesugarLocalTime,
 * which the JVM will not load from a jar, so this hands on to the JDK's own LocalTime.ofInstant.
 */
package j$.time;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;

public final class DesugarLocalTime {
    private DesugarLocalTime() {}

    public static LocalTime ofInstant(Instant instant, ZoneId zone) {
        return LocalTime.ofInstant(instant, zone);
    }
}
