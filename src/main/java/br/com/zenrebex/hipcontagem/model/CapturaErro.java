/*
 * Holds error text fields with getters only; no constructor or setter assigns them, so on a new
 * instance every getter returns null and values arrive only through something that writes the
 * fields directly, such as deserialization.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class CapturaErro implements Serializable {
    private String error;
    private String error_description;
    private String Message;
    private String ExceptionMessage;
    private String MessageDetail;

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    public String getMessage() {
        return Message;
    }

    public String getExceptionMessage() {
        return ExceptionMessage;
    }

    public String getMessageDetail() {
        return MessageDetail;
    }

    /**
     * Prints only error and error_description; the three message fields are left out.
     */
    @Override
    public String toString() {
        return "CapturaErro{" +
                "error='" + error + '\'' +
                ", error_description='" + error_description + '\'' +
                '}';
    }
}
