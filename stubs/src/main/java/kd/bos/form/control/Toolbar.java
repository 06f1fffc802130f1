// Stand-in for the host's toolbar: its items' clicks go to its item click listeners.
package kd.bos.form.control;

public class Toolbar extends Control {
}
