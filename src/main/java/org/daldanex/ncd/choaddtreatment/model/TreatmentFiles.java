/*
 * Wraps a list of file records under the key "teleconFiles"; each record holds an upload id, a
 * file name and a file type as strings.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreatmentFiles {

    /**
     * Stored and returned without copying; a null list is omitted, and an empty one is written as
     * [].
     */
    @JsonProperty("teleconFiles")
    private List<TeleconFile> teleconFiles;

    public List<TeleconFile> getTeleconFiles() {
        return teleconFiles;
    }

    public void setTeleconFiles(List<TeleconFile> teleconFiles) {
        this.teleconFiles = teleconFiles;
    }

    /**
     * Declared static so Jackson can create it without an enclosing TreatmentFiles instance, which
     * a non-static inner class would need. NON_NULL is repeated because the outer class's
     * annotation does not apply to nested classes.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TeleconFile {
        @JsonProperty("uploadId")
        private String uploadId;

        @JsonProperty("fileName")
        private String fileName;

        @JsonProperty("fileType")
        private String fileType;

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public String getUploadId() {
            return uploadId;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setUploadId(String uploadId) {
            this.uploadId = uploadId;
        }
    }

}
