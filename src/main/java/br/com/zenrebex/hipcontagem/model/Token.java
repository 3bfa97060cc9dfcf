package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

/**
 * Answer of POST /token. getToken gives the value of the Authorization header, scheme included.
 */
public class Token implements Serializable {

    private String access_token;
    private String token_type;
    private long expires_in;

    public String getToken() {
        return token_type + " " + access_token;
    }
}
