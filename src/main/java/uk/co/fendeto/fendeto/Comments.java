/*
 * Serializable record of a phone number, a rating code and comment text with plain getters and
 * setters; AddCommentActivity passes it back through an Intent extra.
 */
package uk.co.fendeto.fendeto;

import java.io.Serializable;

public class Comments implements Serializable {

    private String tel_number;
    private String rating;
    private String comment   ;


    /**
     * Fields start as empty strings, so a new instance holds no null until a setter is given one.
     */
    public Comments() {
        tel_number = "";
        rating     = "";
        comment    = "";

    }

    public Comments(String tel_number, String rating, String comment  ) {
        this.tel_number = tel_number;
        this.rating     = rating;
        this.comment    = comment   ;

    }



    public String getTel_number() {
        return tel_number;
    }

    public String getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }



    public void setTel_number(String tel_number) {
        this.tel_number = tel_number;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


}
