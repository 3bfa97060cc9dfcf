/*
 * Holds one device's identity (MAC address, serial and app name, the only values the constructor
 * takes) alongside store, push-token and supervisor fields and a set of result fields: success,
 * message, insertCode, code, idMobile and dataExpira. Every field outside the three constructor
 * arguments keeps its Java default (null, false or 0) until a setter or deserialization assigns
 * it. The class has no logic of its own beyond accessors and a toString that prints every field.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class AndroidInformation implements Serializable
{
    private String macAddress;
    private String serial;
    private String cnpjLoja;
    private String tokenFireBase;
    /**
     * nameApp has no getter or setter, so after construction it is read only through serialization
     * and toString.
     */
    private String nameApp;
    /**
     * Boxed Long, so it reads null rather than 0 until setCodigo_encarregado runs.
     */
    private Long codigo_encarregado;
    /**
     * Always "ZenrebexSerial". It has no getter or setter, so it is reached only through
     * serialization and toString.
     */
    private final String grant_type = "ZenrebexSerial";
    private Date dataExpira;
    /**
     * success, insertCode and code are primitives, so a fresh instance reads false and 0,
     * indistinguishable from values set explicitly to false or 0.
     */
    private boolean success;
    private String message;
    private int insertCode;
    private int code;
    private Long idMobile;

    /**
     * Right after construction, for example, isSuccess() returns false and getIdMobile() returns
     * null.
     */
    public AndroidInformation(String macAddress, String serial, String nameApp)
    {
        this.macAddress = macAddress;
        this.serial = serial;
        this.nameApp = nameApp;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getCnpjLoja() {
        return cnpjLoja;
    }

    public void setCnpjLoja(String cnpjLoja) {
        this.cnpjLoja = cnpjLoja;
    }

    public String getTokenFireBase() {
        return tokenFireBase;
    }

    public void setTokenFireBase(String tokenFireBase) {
        this.tokenFireBase = tokenFireBase;
    }

    public Long getCodigo_encarregado() {
        return codigo_encarregado;
    }

    public void setCodigo_encarregado(Long codigo_encarregado) {
        this.codigo_encarregado = codigo_encarregado;
    }

    public Date getDataExpira() {
        return dataExpira;
    }

    public void setDataExpira(Date dataExpira) {
        this.dataExpira = dataExpira;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getInsertCode() {
        return insertCode;
    }

    public void setInsertCode(int insertCode) {
        this.insertCode = insertCode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Long getIdMobile() {
        return idMobile;
    }

    public void setIdMobile(Long idMobile) {
        this.idMobile = idMobile;
    }

    /**
     * Prints all thirteen fields, including grant_type and nameApp, which no getter exposes; unset
     * references print as null.
     */
    @Override
    public String toString() {
        return "AndroidInformation{" +
                "macAddress='" + macAddress + '\'' +
                ", serial='" + serial + '\'' +
                ", cnpjLoja='" + cnpjLoja + '\'' +
                ", tokenFireBase='" + tokenFireBase + '\'' +
                ", nameApp='" + nameApp + '\'' +
                ", codigo_encarregado=" + codigo_encarregado +
                ", grant_type='" + grant_type + '\'' +
                ", dataExpira=" + dataExpira +
                ", success=" + success +
                ", message='" + message + '\'' +
                ", insertCode=" + insertCode +
                ", code=" + code +
                ", idMobile=" + idMobile +
                '}';
    }
}
