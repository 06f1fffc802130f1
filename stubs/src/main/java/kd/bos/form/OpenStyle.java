// Stand-in for the host's open style of a shown form: how it shows and its size.
package kd.bos.form;

public class OpenStyle {

	private ShowType showType = ShowType.MainNewTabPage;
	private StyleCss inlineStyleCss;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public StyleCss getInlineStyleCss() {
		return inlineStyleCss;
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
		this.inlineStyleCss = inlineStyleCss;
	}
}
