/*
 * Combines four int values and one object's hash into one hash by repeated multiply-by-31-and-add,
 * starting from the first value.
 */
package com.cyrotor.secretary.ui.input;

import java.util.Objects;

public final class InputHistoryModel$State$$ExternalSyntheticRecord0 {
    public static int hashFields(int v0, int v1, int v2, int v3, Object v4) {
      int result = v0;
      result = 31 * result + v1;
      result = 31 * result + v2;
      result = 31 * result + v3;
      // Objects.hashCode gives 0 for null, so a null last field adds nothing and does not throw.
      result = 31 * result + Objects.hashCode(v4);
      return result;
    }
}
