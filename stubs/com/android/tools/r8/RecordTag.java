/*
 * Stand-in for com.android.tools.r8.RecordTag, the small abstract class that R8 puts under records it
 * desugars. No registry serves it; the app's desugared records (ApiErrorDto, EssayReviewDto, ...) extend it.
 */
package com.android.tools.r8;

public abstract class RecordTag {
}
