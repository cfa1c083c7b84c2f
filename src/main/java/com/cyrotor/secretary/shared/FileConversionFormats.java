/*
 * Maps a lowercase source format to the formats it can be converted into; any unknown source
 * yields an empty list.
 */
package com.cyrotor.secretary.shared;

import java.util.List;

public final class FileConversionFormats {
    private FileConversionFormats() {
    }

    public static List<String> targets(String source) {
        // A String switch throws NullPointerException when source is null.
        return switch (source) {
            case "pdf" -> List.of("docx", "png", "jpg");
            case "doc", "docx" -> List.of("pdf");
            case "png" -> List.of("jpg", "pdf");
            case "jpg", "jpeg" -> List.of("png", "pdf");
            case "images" -> List.of("pdf");
            default -> List.of();
        };
    }
}
