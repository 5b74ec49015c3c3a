/*
 * Card payment provider that creates transactions for a visual editor listener and reports which
 * optional features, such as daily reports, it supports.
 */
package pl.com.galnolix.cardpayment;

public interface ICardPaymentService {
	public String getName();
	public String getDescription();
	public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener anVisualEditorListener);
	public void dispose();
	public boolean isActive();
	public boolean isLastTransactionAvailable();
	public boolean isDailyReportAvailable();
	public boolean isFeatureWaitForCardSwipe();
}
