/*
 * List row model holding a name plus either a description line or file details (size, date, link
 * target), along with selection, status, image index and priority. Rows can be ordered by name,
 * collated name, extension, size or date. Every order falls back to a case-insensitive and then a
 * case-sensitive name comparison, so only identical names tie; compareTo uses the plain name
 * order.
 */
package com.android.tcplugins.FileSystem;

import java.text.Collator;

public class TwoRowText implements Comparable {

    private String name;
    private boolean enabled;
    private String description;
    private long size;
    private long date;
    private String linkTarget = null;
    private int imageIndex;
    private boolean selected = false;
    /**
     * index and status start at -1, which getIndex and getStatus return until a setter assigns
     * them.
     */
    private int index = -1;
    private int status = -1;
    private boolean hasDetails;
    private int priority = 0;

    /**
     * Description row: size and date start at -1, which the size and date comparisons treat as
     * unknown.
     */
    public TwoRowText(String caption, String description, String keys, int imageIndex, boolean hasDetails) {
        this.imageIndex = imageIndex;
        this.name = caption;
        this.description = description;
        this.enabled = true;
        this.size = -1;
        this.date = -1;
        this.hasDetails = false;
        this.priority = 0;
    }

    public TwoRowText(String name, boolean enabled, long size, long date, String link, int imageIndex, int priority) {
        this.imageIndex = imageIndex;
        this.name = name;
        this.description = null;
        this.enabled = enabled;
        // Enabled entries store -1 as their size, so they never take part in size
        // ordering.
        this.size = enabled ? -1 : size;
        this.date = date;
        this.hasDetails = true;
        this.priority = priority;
    }

    private boolean isDigit(char c) {
        return (c>='0') && (c <= '9');
    }

    public void setHasDetails(boolean details) {
        hasDetails = details;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Case-insensitive first, so "apple" sorts before "Banana". Only names equal apart from case,
     * such as "a" and "A", reach compareTo, which puts "A" first; a null name throws
     * IllegalArgumentException.
     */
    public int compareByName(TwoRowText o) {
        int diff;
        if (name==null) throw new IllegalArgumentException();
        diff = name.compareToIgnoreCase(o.getName());
        if (diff==0) diff = name.compareTo(o.getName());
        return diff;
    }

    /**
     * The extension is the text from the last dot, dot included. A name with no dot, or whose only
     * dot is first as in ".profile", uses "." and so groups with other such names. Example:
     * "b.txt" against "a.zip" compares ".txt" with ".zip"; equal extensions fall back to
     * compareByName.
     */
    public int compareByExtension(TwoRowText o, Collator c) {

        int dot = name.lastIndexOf('.');
        int otherDot = o.getName().lastIndexOf('.');
        String ext = (dot>0) ? name.substring(dot) : ".";
        String otherExt = (otherDot>0) ? o.getName().substring(otherDot) : ".";
        int diff = 0;
        // The collator is optional; without one, the case-insensitive string comparison decides
        // first.
        if (c!=null) diff = c.compare(ext, otherExt);
        if (diff==0) diff = ext.compareToIgnoreCase(otherExt);
        if (diff==0) diff = compareByName(o);
        return diff;
    }

    /**
     * With a collator, its locale rules decide first; ties and a null collator fall back to the
     * same case-insensitive and then case-sensitive steps as compareByName.
     */
    public int compareByNameCollated(TwoRowText o, Collator c) {
        if (name==null) throw new IllegalArgumentException();
        String n2 = o.getName();
        int cmp = 0;
        if (c!=null) {
            cmp = c.compare(name, n2);
        }
        if (cmp==0) cmp = name.compareToIgnoreCase(n2);
        if (cmp==0) cmp = name.compareTo(n2);
        return cmp;
    }

    @Override
    public int compareTo(Object object) {
        // Sorting rows without a comparator therefore uses compareByName; an argument that is not
        // a TwoRowText throws ClassCastException.
        return compareByName((TwoRowText) object);
    }

    public int compareBySize(TwoRowText o) {
        // Because enabled detail rows store size -1, they sort before disabled rows with known
        // sizes and among themselves by name.
        long otherSize = o.getSize();
        int diff = 0;
        // An unknown size (-1) sorts before every known size; equal sizes fall back to the name.
        if (size > otherSize) diff = 1;
        else if (size < otherSize) diff = -1;
        if (diff==0) diff = compareByName(o);
        return diff;
    }

    public int compareByDate(TwoRowText o) {
        long otherDate = o.getDate();
        int diff = 0;
        // An unknown date (-1) sorts before every known date; equal dates fall back to the name.
        if (date > otherDate) diff = 1;
        else if (date < otherDate) diff = -1;
        if (diff==0) diff = compareByName(o);
        return diff;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public int getStatus() {
        return status;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    /**
     * A row with a link target shows as "name -> target", e.g. "lib -> /system/lib".
     */
    public String getDisplayName() {
        if (linkTarget != null)
        	return name + " -> " + linkTarget;
        return name;
    }

    public int getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasLinkTarget() {
        return linkTarget != null;
    }
    
	public boolean hasDetails() {
        return hasDetails;
    }
	
    public void setSelected(boolean value) {
        selected = value;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setImageIndex(int index) {
        imageIndex = index;
    }

    public void setLinkTarget(String path) {
        linkTarget = path;
    }

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
