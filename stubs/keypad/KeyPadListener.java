// Stand-in for the emulator keypad view's listener (com.xl.view keypad, not served by any registry).
// Codes are the MRP engine's key codes (0-9 digits, 10 *, 11 #, 12-15 up/down/left/right, 16 end,
// 17/18 left/right soft key, 19 call, 20 select).
package keypad;

public interface KeyPadListener {
    void onPadDown(int keyType);

    void onPadUp(int keyType);
}
