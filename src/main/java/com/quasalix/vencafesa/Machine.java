package com.quasalix.vencafesa;

/**
 * A machine credit was sent to, kept by PrincipalActivity in the recent list. Gson stores the list
 * in "MyPrefs" under "machines", so the field names are its JSON keys.
 */
public class Machine {
    private int number;
    private String name;
    private boolean favorite;
    private boolean selected;

    public Machine(int number, String name, boolean favorite, boolean selected) {
        this.number = number;
        this.name = name;
        this.favorite = favorite;
        this.selected = selected;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
