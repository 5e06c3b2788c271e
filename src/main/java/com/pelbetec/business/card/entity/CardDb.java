/*
 * LitePal database record for a saved card, holding its id and the local path of the card image
 * that CardImageAdapter loads. It is Serializable so it can be put in an Intent or Bundle.
 */
package com.pelbetec.business.card.entity;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class CardDb extends LitePalSupport implements Serializable {
    private long id;
    private String cardPath;

    public String getCardPath() {
        return cardPath;
    }

    public long getId() {
        return id;
    }

    public void setCardPath(String cardPath) {
        this.cardPath = cardPath;
    }

    public void setId(long id) {
        this.id = id;
    }
}
