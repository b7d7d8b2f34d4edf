package app.http2;

/** Called with the adapter position of the list item the user picked. */
public interface PositionListener {
    void onPosition(int position);
}
