/*
 * Simulates a card-terminal sale or refund without contacting any device, driving the same
 * callbacks a real terminal session would. sale and refund record the direction and delegate to
 * doSaleOrRefund. That method copies the request into fields, pauses, and about once in a hundred
 * calls asks the callback for an approval code, which the callback can answer by reversing. If not
 * reversed, it sends a receipt to print and asks the callback to close. The returned output and
 * printable objects read the shared fields whenever their getters run, so setCallbackListener must
 * come first and each new call changes what earlier results report.
 */
package pl.com.galnolix.cardpayment.uposeft;

import java.util.GregorianCalendar;
import java.util.Random;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter.IEFTPrintableData;
import pl.com.galnolix.cardpayment.uposeft.IUposEftCallback.IInfoInput;
import pl.com.galnolix.cardpayment.uposeft.IUposEftCallback.IPrintInput;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_AuthorizationSource;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_AuthorizationType;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_CardHolderVerification;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_CommercialCodeType;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_DeclineReason;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_NonRealizedReason;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_ResultCode;
import pl.com.galnolix.cardpayment.uposeft.TUposEftEnums.EEFTClientAPI_TransactionType;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 *
 * UWAGA!!!
 *
 *         Ta klasa jest tylko i wyłącznie prezentacją, co się dzieje w
 *         przypadku zapłaty. Nie posiada zaimplementowanych mechanizmów
 *         decyzyjnych, co i kiedy się robi.
 *
 *
 */
class TUposEftDemo implements IEftServer {

	/**
	 * Set only through setCallbackListener; doSaleOrRefund dereferences it on every path that
	 * prints, so it must be non-null before sale or refund.
	 */
	private IUposEftCallback locCallback;

	/**
	 * Per-call copies of the request; the anonymous result objects read these fields live rather
	 * than capturing them, so they always show the latest call's values.
	 */
	private int locAmount = 0;
	private int locPOSNumber = 0;
	private int locPOSTransactionNumber = 0;
	private String locCashierName = "";
	private IShopInfo locShopInfo = null;

	/**
	 * Modulus for the random draw; with 100, a result of 0 and thus the approval-code prompt comes
	 * up roughly once per hundred calls.
	 */
	private static final int ASK_FOR_DETAILS_RANDOM_FACTOR = 100;
	/**
	 * Fixed verification method; because it is the signature value, the close step always goes
	 * through the callback.
	 */
	private static final EEFTClientAPI_CardHolderVerification ACCEPT_METHOD = EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_Signature;
	/**
	 * Reported by every output regardless of whether the transaction was realized or reversed.
	 */
	private static final EEFTClientAPI_ResultCode resultCode = EEFTClientAPI_ResultCode.eEFTClientAPI_RC_Success;

	/**
	 * Becomes the output's realized flag and selects its non-realized reason; false unless the
	 * close callback returns true.
	 */
	private boolean locCloseResponse = false;
	/**
	 * True only when the approval-code prompt ran and the callback asked for a reverse; it skips
	 * both printing and closing.
	 */
	private boolean locInfoReverse = false;

	/**
	 * Set by sale or refund just before delegating; the printable data maps the sale value to "S"
	 * and anything else to "R".
	 */
	TUposEftEnums.EEFTClientAPI_TransactionType locDirection = null;

	/**
	 * Must be called before sale or refund, since both use the stored listener.
	 */
	@Override
	public void setCallbackListener(IUposEftCallback aCbListener) {
		locCallback = aCbListener;
	}

	/**
	 * Records the sale direction first so the shared run and its printable data report "S".
	 */
	@Override
	public ISaleOutput sale(ISaleInput aInput) {
		locDirection = EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Sale;
		return doSaleOrRefund(aInput);
	}

	/**
	 * Same flow as sale; only the recorded direction differs, so printable data reports "R".
	 */
	@Override
	public ISaleOutput refund(ISaleInput aInput) {
		locDirection = EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Refund;
		return doSaleOrRefund(aInput);
	}

	/**
	 * Runs the whole simulated session synchronously on the caller's thread: copy input, wait,
	 * maybe prompt, print, close, then build the result.
	 */
	private ISaleOutput doSaleOrRefund(ISaleInput aInput) {

		// Both flags are reset because they are fields and would otherwise carry over the outcome
		// of the previous call.
		locInfoReverse = false;

		locCloseResponse = false;

		// Values are copied into fields so the anonymous print and output objects built below, and
		// later calls on them, can read them.
		locAmount = aInput.getAmountTransaction();
		locPOSNumber = aInput.getPOSNumber();
		locPOSTransactionNumber = aInput.getPOSTransactionNumber();
		locCashierName = aInput.getCashierName();
		locShopInfo = aInput.getShopInfo();

		// proceed the transaction
		// non-interactive implementation...
		// assume card ok and informed user to click OK accepting that
		try {
			// A fixed 1.5 second pause stands in for terminal work; an interruption only ends the
			// pause early and the flow continues.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}

		{ // ask for the details
			// Java's remainder keeps the sign of the dividend, so this yields -99 to 99; for
			// example nextInt() = -250 gives -50, and 300 gives 0.
			int randomValue = new Random().nextInt() % ASK_FOR_DETAILS_RANDOM_FACTOR;
			// Folding negatives to positives gives 0 to 99, so -50 becomes 50, and only an exact
			// multiple of 100 reaches 0.
			if (randomValue < 0) {
				randomValue = randomValue * -1;
			}
			// Zero is the only value that triggers the approval-code prompt.
			if (randomValue == 0) { // ask for the approval code
				// Request for the callback: nearly every acceptor and card field is null, the date
				// and phone fields hold fixed placeholders, and only the approval-code flag is
				// raised.
				IInfoInput infoInput = new IInfoInput() {

					@Override
					public String getCardAcceptorBusinessCode() {
						return null;
					}

					@Override
					public String getCardAcceptorCity() {
						return null;
					}

					@Override
					public String getCardAcceptorCountryCode() {
						return null;
					}

					@Override
					public String getCardAcceptorIdentificationCodeMID() {
						return null;
					}

					@Override
					public String getCardAcceptorIdentificationCodeUID() {
						return null;
					}

					@Override
					public String getCardAcceptorName() {
						return null;
					}

					@Override
					public String getCardAcceptorPostalCode() {
						return null;
					}

					@Override
					public String getCardAcceptorStoreNumber() {
						return null;
					}

					@Override
					public String getCardAcceptorStreet() {
						return null;
					}

					@Override
					public String getCardAcceptorTerminalIdentification() {
						return null;
					}

					@Override
					public String getCardAcceptorTerminalNumber() {
						return null;
					}

					@Override
					public String getCardName() {
						return null;
					}

					@Override
					public EEFTClientAPI_CommercialCodeType getCommercialCodeType() {
						return null;
					}

					@Override
					public String getDateEffective() {
						return "0101";
					}

					@Override
					public String getDateExpiration() {
						return "0101";
					}

					@Override
					public String getPrimaryAccountNumber() {
						return null;
					}

					@Override
					public String getReferralPhoneNumber() {
						return "(000) 000-00-00";
					}

					// The single request this prompt makes; boss password and commercial code are
					// not asked for.
					@Override
					public boolean isApprovalCodeNeeded() {
						return true;
					}

					@Override
					public boolean isBossPasswordNeeded() {
						return false;
					}

					@Override
					public boolean isCommercialCodeNeeded() {
						return false;
					}
				};
				{
					// The callback's reverse answer decides the rest: true skips the receipt and
					// close and leaves the transaction unrealized.
					locInfoReverse = locCallback.eftCallbackInfo(infoInput).getReverse(); // informacja o
																							// reverse
																							// bo nie ma
																							// autoryzacji...
				}
			}
		}

		// Reached on every call where no prompt ran and on prompts the callback did not reverse.
		if (locInfoReverse == false) {
			// print the bill
			{
				// Top-level getters here are mostly placeholders (zero, null or "0101"); the live
				// session values are carried only by getObjectAsPrintableData.
				IPrintInput printInput = new IPrintInput() {

					@Override
					public EEFTClientAPI_TransactionType getTransactionType() {
						// Reads the field at call time, so it reflects the direction of the most
						// recent sale or refund.
						return locDirection;
					}

					@Override
					public EEFTClientAPI_CardHolderVerification getCardHolderVerification() {
						return ACCEPT_METHOD;
					}

					@Override
					public IEFTPrintableData getObjectAsPrintableData() {
						// A new printable object is built on each call; its session getters read
						// the class fields when called, not when built.
						return new IEFTPrintableData() {

							@Override
							public String getTransactionType() {
								// Any direction other than sale, including null, prints as "R".
								return (locDirection == EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Sale ? "S" : "R");
							}

							@Override
							public GregorianCalendar getDateTimeTransaction() {
								// A new calendar each call gives the current time at the moment of
								// reading, so two reads may differ.
								return new GregorianCalendar();
							}

							@Override
							public GregorianCalendar getDateExpiration() {
								return new GregorianCalendar(2007, 11, 15);
							}

							// The amount comes from the request unchanged, in whatever units the
							// caller used.
							@Override
							public int getAmountTransaction() {
								return locAmount;
							}

							@Override
							public int getPOSNumber() {
								return locPOSNumber;
							}

							@Override
							public int getPOSTransactionNumber() {
								return locPOSTransactionNumber;
							}

							@Override
							public String getPOSCashierName() {
								return locCashierName;
							}

							@Override
							public IShopInfo getPOSShopInfo() {
								return locShopInfo;
							}

							@Override
							public INumber getCashbackAmountAuthorized() {
								// No cashback is simulated, so the authorized cashback is always
								// zero.
								return TNumbersFactory.ZERO;
							}

							@Override
							public INumber getDCC_ConversionCommision() {
								return TNumbersFactory.createNumber("56.78");
							}

							@Override
							public String getDCC_ConversionMarkUp() {
								// The mark-up is the only DCC value returned as text, formatted
								// with the two-decimal pattern from a number built from the
								// literal.
								return TNumbersFactory.createNumber("90.12").toStringFormatted("0.00");
							}

							@Override
							public INumber getDCC_ConversionRate() {
								return TNumbersFactory.createNumber("34.56");
							}

							@Override
							public INumber getDCC_CurrencyAmount() {
								return TNumbersFactory.createNumber("78.90");
							}

							@Override
							public AUTORIZATION_METHOD getAuthorizationMethod() {
								return AUTORIZATION_METHOD.UNKNOWN;
							}

							@Override
							public String getApprovalCode() {
								// This receipt shows an approval code, while the printable data
								// attached to the final output returns an empty one.
								return "1234";
							}

							@Override
							public String getAuthorizationSourceCode() {
								return "3";
							}

							@Override
							public String getAuthorizationText() {
								return "";
							}

							@Override
							public int getBatchNumber() {
								return 124;
							}

							@Override
							public String getCardAcceptorIdentificationCodeMID() {
								return "210987654321";
							}

							@Override
							public String getCardAcceptorTerminalIdentification() {
								return "123456789012";
							}

							@Override
							public String getCardDataInputModeIndicator() {
								return "M";
							}

							@Override
							public String getCardHolderVerificationIndicator() {
								return "S";
							}

							@Override
							public String getCardName() {
								return "VISA";
							}

							@Override
							public String getCommercialCode() {
								return "";
							}

							@Override
							public String getDCC_CurrencyShortcut() {
								return "EUR";
							}

							@Override
							public String getDCC_Service() {
								return "UPOS ETF";
							}

							@Override
							public String getDCC_Statement() {
								return "";
							}

							@Override
							public String getEMV_AAC() {
								return "4E41698BC32A6A50";
							}

							@Override
							public String getEMV_AID() {
								return "";
							}

							@Override
							public String getEMV_ARQC() {
								return "";
							}

							@Override
							public String getEMV_ATC() {
								return "";
							}

							@Override
							public String getEMV_TC() {
								return "A0000000032010";
							}

							@Override
							public String getMessageReceipt() {
								return "";
							}

							@Override
							public String getPrimaryAccountNumber_Receipt() {
								return "40000000********";
							}

							@Override
							public String getResponseCode() {
								return "";
							}

							@Override
							public int getSTAN() {
								return 0;
							}

							@Override
							public int getTransactionNumber() {
								return 1352;
							}

						};
					}

					@Override
					public int getTransactionNumber() {
						return 0;
					}

					@Override
					public int getSTAN() {
						return 0;
					}

					@Override
					public String getPrimaryAccountNumber_Receipt() {
						return null;
					}

					@Override
					public String getCardName() {
						return null;
					}

					@Override
					public String getDateTimeTransaction() {
						return null;
					}

					@Override
					public String getDateExpiration() {
						return "0101";
					}

					@Override
					public int getAmountTransaction() {
						return 0;
					}

					@Override
					public int getPOSNumber() {
						return 0;
					}

					@Override
					public int getPOSTransactionNumber() {
						return 0;
					}

					@Override
					public String getCardDataInputModeIndicator() {
						return null;
					}

					@Override
					public String getCardHolderVerificationIndicator() {
						return null;
					}

					@Override
					public String getCommercialCode() {
						return null;
					}

					@Override
					public EEFTClientAPI_AuthorizationSource getAuthorizationSourceCode() {
						return null;
					}

					@Override
					public String getCardAcceptorIdentificationCodeMID() {
						return null;
					}

					@Override
					public String getCardAcceptorTerminalIdentification() {
						return null;
					}

					@Override
					public String getApprovalCode() {
						return null;
					}

					@Override
					public int getBatchNumber() {
						return 0;
					}
				};
				// The receipt is printed before the close callback, so the callback sees the
				// printed approval first.
				locCallback.eftCallbackPrintApproval(printInput);
			}
			// close transaction if successful accepted
			{
				// With the signature constant the callback's answer decides whether the
				// transaction is realized; any other method would count as closed without asking.
				if (ACCEPT_METHOD == EEFTClientAPI_CardHolderVerification.eEFTClientAPI_CHV_Signature) {
					locCloseResponse = locCallback.eftCallbackClose();
				} else {
					locCloseResponse = true;
				}
			}
		} else { // transakcja wycofana - nie zostaje zrealizowana
			// A reversed transaction is neither printed nor closed and is reported as not
			// realized.
			locCloseResponse = false;
		}

		{
			// The output's state-dependent getters (realized flag, reason, amount, printable data)
			// read fields live; everything else is a fixed demo value.
			ISaleOutput output = new ISaleOutput() {

				@Override
				public EEFTClientAPI_ResultCode getResultCode() {
					// Success here does not mean the sale went through; callers must check
					// getRealized for that.
					return resultCode;
				}

				@Override
				public boolean getRealized() {
					// True only when the close callback returned true during this run.
					return locCloseResponse;
				}

				@Override
				public EEFTClientAPI_NonRealizedReason getNonRealizedReason() {
					// Pairs with getRealized: realized gives the none reason, anything else is
					// reported as client cancellation, whether it came from a reverse or a refused
					// close.
					if (locCloseResponse) {
						return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_None;
					} else {
						return EEFTClientAPI_NonRealizedReason.eEFTClientAPI_NRR_Rev_ClientCancellation;
					}
				}

				@Override
				public EEFTClientAPI_CardHolderVerification getCardHolderVerification() {
					return ACCEPT_METHOD;
				}

				@Override
				public int getAmountAuthorized() {
					// The authorized amount always equals the requested amount, as the demo always
					// reports full approval.
					return locAmount;
				}

				@Override
				public EEFTClientAPI_AuthorizationType getAuthorizationType() {
					return EEFTClientAPI_AuthorizationType.eEFTClientAPI_AT_FullApproval;
				}

				@Override
				public EEFTClientAPI_DeclineReason getDeclineReason() {
					return EEFTClientAPI_DeclineReason.eEFTClientAPI_DR_OK;
				}

				@Override
				public EEFTClientAPI_AuthorizationType getAcquirerResponseReason() {
					return EEFTClientAPI_AuthorizationType.eEFTClientAPI_AT_FullApproval;
				}

				@Override
				public EEFTClientAPI_AuthorizationSource getAuthorizationSourceCode() {
					return EEFTClientAPI_AuthorizationSource.eEFTClientAPI_AS_Local;
				}

				@Override
				public String getApprovalCode() {
					return "1234";
				}

				@Override
				public String getRetrievalReferenceNumber() {
					return "";
				}

				@Override
				public String getCardAcceptorTerminalIdentification() {
					return "1";
				}

				@Override
				public String getCardAcceptorIdentificationCodeMID() {
					return "210987654321";
				}

				@Override
				public String getCardAcceptorTerminalNumber() {
					return "1";
				}

				@Override
				public String getCardAcceptorIdentificationCodeUID() {
					return "123456789012";
				}

				@Override
				public String getCardAcceptorBusinessCode() {
					return "";
				}

				@Override
				public String getCardAcceptorStoreNumber() {
					return "01";
				}

				@Override
				public String getCardAcceptorName() {
					return "Nazwa...";
				}

				@Override
				public String getCardAcceptorCity() {
					return "Miasto...";
				}

				@Override
				public String getCardAcceptorStreet() {
					return "Ulica...";
				}

				@Override
				public String getCardAcceptorCountryCode() {
					return "PL";
				}

				@Override
				public String getCardAcceptorPostalCode() {
					return "00-000";
				}

				@Override
				public String getCardName() {
					return "VISA";
				}

				@Override
				public String getPrimaryAccountNumber() {
					return "4000000000000002";
				}

				@Override
				public String getDateExpiration() {
					return "0101";
				}

				@Override
				public String getDateEffective() {
					return "0101";
				}

				@Override
				public String getCardCountryCode() {
					return "PL";
				}

				@Override
				public int getCardSequenceNumber() {
					return 1;
				}

				@Override
				public String getMessage() {
					// The same message text is returned whether or not the transaction was
					// realized.
					return "Przerwano operację";
				}

				@Override
				public String getCardDataInputModeIndicator() {
					return "M";
				}

				@Override
				public String getCardHolderVerificationIndicator() {
					return "S";
				}

				@Override
				public String getDateTimeTransaction() {
					return "0101";
				}

				@Override
				public String getDateTimeAuthorization() {
					return "000000000000";
				}

				@Override
				public int getTransactionNumber() {
					return 125;
				}

				@Override
				public String getResultCodeAsMessage() {
					return "";
				}

				@Override
				public String getCommercialCode() {
					return "";
				}

				@Override
				public String getPrimaryAccountNumber_Receipt() {
					return "40000000********";
				}

				@Override
				public String getMessage_Receipt() {
					return "Przerwano operację";
				}

				@Override
				public int getSTAN() {
					return 0;
				}

				@Override
				public int getBatchNumber() {
					return 124;
				}

				@Override
				public IEFTPrintableData getObjectAsPrintableData() {
					// Mirrors the printable data sent for printing but differs in two fields: the
					// approval code and the verification indicator are empty here.
					return new IEFTPrintableData() {

						@Override
						public String getTransactionType() {
							// Same mapping as the printed receipt: sale gives "S", anything else
							// "R".
							return (locDirection == EEFTClientAPI_TransactionType.eEFTClientAPI_TT_Sale ? "S" : "R");
						}

						@Override
						public GregorianCalendar getDateTimeTransaction() {
							return new GregorianCalendar();
						}

						@Override
						public GregorianCalendar getDateExpiration() {
							return new GregorianCalendar(2007, 11, 15);
						}

						@Override
						public int getAmountTransaction() {
							return locAmount;
						}

						@Override
						public int getPOSNumber() {
							return locPOSNumber;
						}

						@Override
						public int getPOSTransactionNumber() {
							return locPOSTransactionNumber;
						}

						@Override
						public String getPOSCashierName() {
							return locCashierName;
						}

						@Override
						public IShopInfo getPOSShopInfo() {
							return locShopInfo;
						}

						@Override
						public INumber getCashbackAmountAuthorized() {
							return TNumbersFactory.ZERO;
						}

						@Override
						public INumber getDCC_ConversionCommision() {
							return TNumbersFactory.createNumber("56.78");
						}

						@Override
						public String getDCC_ConversionMarkUp() {
							return TNumbersFactory.createNumber("90.12").toStringFormatted("0.00");
						}

						@Override
						public INumber getDCC_ConversionRate() {
							return TNumbersFactory.createNumber("34.56");
						}

						@Override
						public INumber getDCC_CurrencyAmount() {
							return TNumbersFactory.createNumber("78.90");
						}

						@Override
						public AUTORIZATION_METHOD getAuthorizationMethod() {
							return AUTORIZATION_METHOD.UNKNOWN;
						}

						@Override
						public String getApprovalCode() {
							// Empty, unlike the "1234" returned by getApprovalCode on this output
							// and by the printed receipt.
							return "";
						}

						@Override
						public String getAuthorizationSourceCode() {
							return "3";
						}

						@Override
						public String getAuthorizationText() {
							return "";
						}

						@Override
						public int getBatchNumber() {
							return 124;
						}

						@Override
						public String getCardAcceptorIdentificationCodeMID() {
							return "210987654321";
						}

						@Override
						public String getCardAcceptorTerminalIdentification() {
							return "123456789012";
						}

						@Override
						public String getCardDataInputModeIndicator() {
							return "M";
						}

						@Override
						public String getCardHolderVerificationIndicator() {
							// Empty here, while the receipt sent for printing returns "S".
							return "";
						}

						@Override
						public String getCardName() {
							return "VISA";
						}

						@Override
						public String getCommercialCode() {
							return "";
						}

						@Override
						public String getDCC_CurrencyShortcut() {
							return "EUR";
						}

						@Override
						public String getDCC_Service() {
							return "UPOS ETF";
						}

						@Override
						public String getDCC_Statement() {
							return "";
						}

						@Override
						public String getEMV_AAC() {
							return "4E41698BC32A6A50";
						}

						@Override
						public String getEMV_AID() {
							return "";
						}

						@Override
						public String getEMV_ARQC() {
							return "";
						}

						@Override
						public String getEMV_ATC() {
							return "";
						}

						@Override
						public String getEMV_TC() {
							return "A0000000032010";
						}

						@Override
						public String getMessageReceipt() {
							return "";
						}

						@Override
						public String getPrimaryAccountNumber_Receipt() {
							return "40000000********";
						}

						@Override
						public String getResponseCode() {
							return "";
						}

						@Override
						public int getSTAN() {
							return 0;
						}

						@Override
						public int getTransactionNumber() {
							return 1352;
						}

					};
				}

			};
			// The output stays tied to this instance's fields, so a later sale or refund changes
			// what it reports.
			return output;
		}
	}

}
