/*
 * Folds one field's hash into a running result by multiplying by 31 and adding, counting a null
 * field as 0; e.g. result 1 and a field hashing to 5 give 36.
 */
package com.cyrotor.secretary.ui.input;

public final class InputHistoryModel$BindingSnapshot$$ExternalSyntheticRecord2 {
    public static int hashCombine(int result, Object fieldVal) {
      int fieldHash = 0;
      if (fieldVal != null) {
        fieldHash = fieldVal.hashCode();
      }
      return 31 * result + fieldHash;
    }
}
