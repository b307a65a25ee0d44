// Stand-in for what the UI engine hands a plug-in on attach.
package M6;

public class a_2 {
}
