// Stand-in for the host's text field editor (its button raises a click).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
