/*
 * Shared table of MIME type strings for PDF, plain text, Word, PowerPoint, Excel, image and RTF
 * formats. They are interface constants, so they are implicitly public, static and final; any
 * class can read them, or implement the interface to use them unqualified.
 */
package com.talletia.easypdfcloud.helper;

/**
 * MimeTypeHelper defines the MimeType for the files.
 *
 */
public interface MimeTypeHelper {

    String APPLICATION_PDF = "application/pdf";
    String APPLICATION_PLAINTEXT = "text/plain";
    /**
     * The legacy binary Office formats use the older application/msword and vnd.ms-* types.
     */
    String APPLICATION_DOC = "application/msword";
    /**
     * Macro-enabled variants end in macroEnabled.12 and differ from the Open XML types below.
     */
    String APPLICATION_DOCM = "application/vnd.ms-word.document.macroEnabled.12";
    String APPLICATION_DOTM = "application/vnd.ms-word.template.macroEnabled.12";
    /**
     * Open XML types share the openxmlformats-officedocument prefix; the DOTX, POTX and XLTX
     * entries are templates.
     */
    String APPLICATION_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    String APPLICATION_DOTX = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
    String APPLICATION_PPAM = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
    String APPLICATION_PPSX = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
    String APPLICATION_PPSM = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
    String APPLICATION_PPTM = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
    String APPLICATION_POTM = "application/vnd.ms-powerpoint.template.macroEnabled.12";
    String APPLICATION_PPT = "application/vnd.ms-powerpoint";
    String APPLICATION_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    String APPLICATION_POTX = "application/vnd.openxmlformats-officedocument.presentationml.template";
    String APPLICATION_XLAM = "application/vnd.ms-excel.addin.macroEnabled.12";
    String APPLICATION_XLS = "application/vnd.ms-excel";
    String APPLICATION_XLSM = "application/vnd.ms-excel.sheet.macroEnabled.12";
    String APPLICATION_XLSB = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
    String APPLICATION_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    String APPLICATION_XLTM = "application/vnd.ms-excel.template.macroEnabled.12";
    String APPLICATION_XLTX = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
    /**
     * Image types, all under the image/ top-level type.
     */
    String APPLICATION_BMP = "image/bmp";
    String APPLICATION_GIF = "image/gif";
    String APPLICATION_JPEG = "image/jpeg";
    String APPLICATION_PNG = "image/png";
    String APPLICATION_TIFF = "image/tiff";
    /**
     * A second TIFF entry, using the x- prefixed form.
     */
    String APPLICATION_TIF = "image/x-tiff";
    String APPLICATION_RTF = "text/rtf";
}
