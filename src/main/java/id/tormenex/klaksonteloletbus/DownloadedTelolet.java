/*
 * Holds a downloaded tab's id and shows it as "Tab " followed by that id.
 */
package id.tormenex.klaksonteloletbus;

public class DownloadedTelolet {
    String id;
    public DownloadedTelolet(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Tab " + id;
    }
}
