package com.cyrotor.secretary.shared;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** Conversion targets per source; the first is the default, an unknown source is refused (no targets). */
public class FileConversionFormatsTest {
    @Test
    public void eachSourceOffersItsTargets() {
        assertEquals(List.of("docx", "png", "jpg"), FileConversionFormats.targets("pdf"));
        assertEquals(List.of("pdf"), FileConversionFormats.targets("doc"));
        assertEquals(List.of("pdf"), FileConversionFormats.targets("docx"));
        assertEquals(List.of("jpg", "pdf"), FileConversionFormats.targets("png"));
        assertEquals(List.of("png", "pdf"), FileConversionFormats.targets("jpeg"));
        assertEquals(List.of("pdf"), FileConversionFormats.targets("images"));
    }

    @Test
    public void unknownSourceOffersNothing() {
        assertTrue(FileConversionFormats.targets("txt").isEmpty());
        assertTrue(FileConversionFormats.targets("").isEmpty());
    }
}
