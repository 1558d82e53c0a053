/*
 * Holds the JSON body of the status and update calls as a code, a message and a nested Datas
 * object. Gson fills them by field name, so each field name has to match its JSON key.
 */
package com.telvolio.webapp.modes;

/**
 * The server's answer to the status and update calls.
 */
public class UpdateMode {

    /**
     * The code of a status notice, shown in a MessageDialog.
     */
    public static final String ERROR_CODE = "-1";

    private String code;
    private String msg;
    private Datas datas;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Datas getDatas() {
        return datas;
    }

    /**
     * The field names keep the JSON keys' underscores, as in v_no, because Gson matches keys to
     * fields by name.
     */
    public static class Datas {
        private int v_no;
        private String path;
        private String force;
        private int close;
        private String title;
        private String site;
        private String sign;

        public int getV_no() {
            return v_no;
        }

        public String getPath() {
            return path;
        }

        public String getForce() {
            return force;
        }

        public int getClose() {
            return close;
        }

        public String getTitle() {
            return title;
        }

        public String getSite() {
            return site;
        }

        public String getSign() {
            return sign;
        }
    }
}
