/*
 * Overrides only the MIME type that the inherited picker requests, so everything else about
 * picking and copying comes from RequestPDFUploadActivity.
 */
package com.talletia.easypdfcloud;

/**
 * The document picker: RequestPDFUploadActivity asking for Word documents, whose picker retries
 * with application/msword when no app takes the .docx type.
 */
public class RequestDocumentActivity extends RequestPDFUploadActivity {

    @Override
    protected String getDocumentType() {
        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";//$NON-NLS-1$
    }
}
