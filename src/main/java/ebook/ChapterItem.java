package ebook;

/**
 * One chapter of the e-book: its title (one line of MyEBook.con) and its text.
 */
public class ChapterItem {
    public String title;
    public String content;

    public ChapterItem(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
