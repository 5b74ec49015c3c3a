/*
 * Wraps the text of one comment element from a card-registration response; instances come only
 * from createFromXML, because the constructor is private.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Komentarz serwisu do rejestracji karty (element comment odpowiedzi).
 */
public class TRPCLCardRegCommentEntry {

	private String text = null;

	private TRPCLCardRegCommentEntry(String text) {
		this.text = text;
	}

	static TRPCLCardRegCommentEntry createFromXML(IXMLElement comment) {
		return new TRPCLCardRegCommentEntry(comment.getValue());
	}

	public String getText() {
		return text;
	}
}
