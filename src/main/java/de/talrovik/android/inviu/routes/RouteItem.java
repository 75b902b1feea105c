/*
 * Mutable holder for one route entry's text, bitmaps and selection state. It uses paired setters
 * and getters that store values as given, with no validation, so callers own any checks.
 */
package de.talrovik.android.inviu.routes;

import android.graphics.Bitmap;

/**
 * Holds the data of a single route entry.
 */
public class RouteItem  {
    private int index;
    private String url;
    /**
     * The bitmaps are kept by reference; setters neither copy nor recycle them.
     */
    private Bitmap image;
    private Bitmap thumbnail;
    private Bitmap icon;
    private String title;
    private String subtitle;
    private String description;
    private String summary;
    private String notes;
    private String address;
    private String phone;
    /**
     * This field is boxed, so setSelected(null) is accepted and getSelected then returns null.
     * Unboxing that result into a boolean throws NullPointerException.
     */
    private Boolean selected = false;
    /**
     * getCount reads this field, and nothing in this class changes it from 0.
     */
    private int count = 0;

    public void setIndex(int index){this.index = index;}
    public int getIndex(){return index;}

    public void setImage(Bitmap image){ this.image = image;}
    public Bitmap getImage(){return image;}

    public void setTitle(String title){this.title = title;}
    public String getTitle(){return title;}

    public void setUrl(String url){this.url = url;}
    public String getUrl(){return url;}

    public void setDescription(String description){this.description = description;}
    public String getDescription(){return description;}

    public void setIcon(Bitmap icon){this.icon = icon;}
    public Bitmap getIcon(){return icon;}

    public void setSubtitle(String subtitle){this.subtitle = subtitle;}
    public String getSubtitle(){return subtitle;}

    public void setSummary(String summary) {this.summary = summary;}
    public String getSummary() {return summary;}

    public void setThumbnail(Bitmap thumbnail) {this.thumbnail = thumbnail;}
    public Bitmap getThumbnail(){return thumbnail;}

    public void setAddress(String address){this.address = address;}
    public String getAddress(){return address;}

    public void setPhone(String phone){this.phone = phone;}

    public void setSelected(Boolean selected){this.selected = selected;}
    public Boolean getSelected(){return selected;}

    /**
     * A null argument is stored as an empty string. However, notes stays null until this setter is
     * first called, so getNotes can still return null.
     */
    public void setNotes(String notes){this.notes = (notes == null) ? "" : notes;}
    public String getNotes(){return this.notes;}

    public int getCount(){return this.count;}
}
