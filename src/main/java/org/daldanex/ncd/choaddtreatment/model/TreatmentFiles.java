package org.daldanex.ncd.choaddtreatment.model;

import java.util.List;

import o2.p_2;
import o2.s_2;

/**
 * When the list is null the key is left out entirely; an empty list is still written as an empty
 * array.
 */
@p_2(p_2.a_2.NON_NULL)
public class TreatmentFiles {

    @s_2("teleconFiles")
    private List<TeleconFile> teleconFiles;

    public List<TeleconFile> getTeleconFiles() {
        return teleconFiles;
    }

    public void setTeleconFiles(List<TeleconFile> teleconFiles) {
        this.teleconFiles = teleconFiles;
    }

    /**
     * The nested class is static, so it can be built without a TreatmentFiles, and it carries its
     * own rule for leaving out nulls.
     */
    @p_2(p_2.a_2.NON_NULL)
    public static class TeleconFile {
        /**
         * All three values are kept as plain strings, with no check on format or file type.
         */
        @s_2("uploadId")
        private String uploadId;

        @s_2("fileName")
        private String fileName;

        @s_2("fileType")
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
