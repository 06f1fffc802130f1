// Stand-in for the host's open style of a shown form: how it shows.
package kd.bos.form;

public class OpenStyle {

	private ShowType showType = ShowType.MainNewTabPage;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/** The shown form's size (the runner shows no sizes). */
	public void setInlineStyleCss(StyleCss inlineStyleCss) {
	}
}
