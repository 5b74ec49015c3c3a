package pl.com.galnolix.cardpayment;

class TCardPaymentServiceSpoof implements ICardPaymentService {
	public TCardPaymentServiceSpoof() {
	}
	
	public ICardPaymentTransaction createTransaction(final ICardPaymentVisualEditorListener aVisualEditorListener) {
		// executePayment returns at once without using the editor or the listener.
		return new ICardPaymentTransaction() {
			@Override
			public void executePayment(ICardPaymentEditor aParentEditor) {
				// spoof!
			}
		};
	}

	public String getDescription() {
		// The text is looked up from the Messages resources, not hard-coded.
		return Messages.getInstance().getString("TCardPaymentServiceSpoof.brak_aktywnego_serwisu");
	}

	public void dispose() {
	}

	public String getName() {
		return "Spoof";
	}

	public boolean isActive() {
		return false;
	}

	public boolean isDailyReportAvailable() {
		return false;
	}

	public boolean isFeatureWaitForCardSwipe() {
		return false;
	}

	public boolean isLastTransactionAvailable() {
		return false;
	}
}
