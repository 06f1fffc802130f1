// Stand-in for the host's inline size of a shown form (not shown by the runner).
package kd.bos.form;

public class StyleCss {

	public void setWidth(String width) {
	}

	public void setHeight(String height) {
	}
}
