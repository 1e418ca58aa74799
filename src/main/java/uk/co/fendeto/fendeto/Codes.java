/*
 * Serializable holder of five string fields, kraj, miasto, k1, k2 and k3, with a getter and setter
 * for each and no other logic.
 */
package uk.co.fendeto.fendeto;

import java.io.Serializable;

public class Codes implements Serializable{

    private String k3;

    public String getK3() {
        return k3;
    }

    public void setK3(String k3) {
        this.k3 = k3;
    }

    private String kraj;

    public String getKraj() {
        return kraj;
    }

    public void setKraj(String kraj) {
        this.kraj = kraj;
    }

    private String k1;

    public String getK1() {
        return k1;
    }

    public void setK1(String k1) {
        this.k1 = k1;
    }

    private String miasto;

    public String getMiasto() {
        return miasto;
    }

    public void setMiasto(String miasto) {
        this.miasto = miasto;
    }

    private String k2;

    public String getK2() {
        return k2;
    }

    public void setK2(String k2) {
        this.k2 = k2;
    }

    /**
     * Every field starts as an empty string, so getters give "" rather than null until a setter or
     * the other constructor supplies null.
     */
    public Codes() {
        k3 = "";
        kraj = "";
        k1 = "";
        miasto = "";
        k2 = "";

    }

    /**
     * Argument order differs from field declaration order: k3 comes first and k2 last.
     */
    public Codes(String k3, String kraj, String k1, String miasto, String k2
    ) {
        this.k3 = k3;
        this.kraj = kraj;
        this.k1 = k1;
        this.miasto = miasto;
        this.k2 = k2;
    }

}
