// Stand-in for the UI engine's plug-in interface.
package M6;

public interface b_2 {
    void onAttachedToEngine(a_2 binding);
}
