package pl.com.galnolix.fiscalprinter;

/**
 * Package-private class, so only code in pl.com.galnolix.fiscalprinter can reach it. Its nested
 * EHighLevelError turns the numeric error codes the printer reports into display text.
 */
class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {

   /**
    * This is a non-static inner class, so every instance is bound to an enclosing
    * TFiscalPrinterCombo101. It can only be created from an instance of that class, for example
    * inside its instance methods or through outer.new EHighLevelError(). Because it extends
    * Exception, it is checked: callers must catch it or declare it.
    */
   protected class EHighLevelError extends Exception {

      // Maps a printer error code to its localized message text.
      private String getHighErrorText(int err_index)
      {
    	  // Every branch below, default included, overwrites this value before breaking. The empty
    	  // string therefore never reaches the caller.
    	  String tmpstr = "";
          // Matching on an int does not depend on the order of the case labels, so out-of-order
          // entries such as 745 and 3051-3056 behave like the rest. Each label must be unique, or
          // the class will not compile, so check for an existing entry before adding a code. Any
          // code missing from the list goes to default, for example 57, 725, 1960 or 2001.
          switch (err_index){
		    // Codes 10 and 30 have separate keys that differ only in the trailing number. Their
		    // texts can therefore be worded apart, or kept identical, without touching the code
		    // here.
		    case 10:
		      tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nietypowy_-_rezygnacja,_przerwanie_funkcji_(10)");
		      break;
		    case 30:
		      tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nietypowy_-_rezygnacja,_przerwanie_funkcji_(30)");
		      break;
			// Codes 50 through 56 all read the same key, so these seven codes give identical text
			// and the message alone cannot tell them apart. Editing that one entry changes the
			// text for all seven.
			case 50:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 51:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 52:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 53:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 54:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 55:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			case 56:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			  break;
			// Codes 323 and 360-365 use keys that name configuration locks, a service jumper, a
			// key device and password checks.
			case 323:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Funkcja_zablokowana_w_konfiguracji");
			  break;
			case 360:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Znaleziono_zwore_serwisowa");
			  break;
			case 361:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_zwory");
			  break;
			case 362:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_danych_klucza");
			  break;
			case 363:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Uplynal_czas_na_odpowiedz_od_klucza");
			  break;
			case 364:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_poprawnoscia_skladniowa");
			  break;
			case 365:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_tym_z_bazy");
			  break;
			case 382:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.proba_wykonania_raportu_zerowego");
			  break;
			case 383:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_raportu_dobowego.");
			  break;
			case 384:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_rekordu_w_pamieci.");
			  break;
			case 400:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc");
			  break;
			case 404:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wprowadzono_nieprawidlowy_kod_kontrolny");
			  break;
			case 460:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara_w_trybie_fiskalnym");
			  break;
			case 461:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara_w_trybie_niefiskalnym");
			  break;
			// Codes 480-487 form one block of authorization and working-time keys. A new code in
			// the 480s belongs here so the block can still be found by scanning.
			case 480:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_juz_autoryzowana,_bezterminowo");
			  break;
			case 481:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_rozpoczeto_jeszcze_autoryzacji");
			  break;
			case 482:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Kod_juz_wprowadzony");
			  break;
			case 483:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wprowadzenia_blednych_wartosci");
			  break;
			case 484:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Minal_czas_pracy_kasy,_sprzedaz_zablokowana");
			  break;
			case 485:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_kod_autoryzacji");
			  break;
			case 486:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blokada_autoryzacji._Wprowadz_kod_z_klawiatury.");
			  break;
			case 487:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Uzyto_juz_maksymalnej_liczby_kodow");
			  break;
			case 500:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_statystyki_minimalnej");
			  break;
			case 501:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_statystyki_maksymalnej");
			  break;
			case 502:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_stanu_kasy");
			  break;
			case 503:
			  // The key text describes how the printer treats a cash state that would go negative.
			  // Nothing in this method changes any cash value; it only picks the text.
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_stanu_kasy_po_wyplacie_staje_sie_ujemna_(przyjmuje_sie_stan_zerowy_kasy)");
			  break;
			// Codes 700-752 use keys about network, port, display and printing configuration. Some
			// numbers in this range are missing (707-712, 725, 736, 737, 742-744, 749-751) and
			// reach default.
			case 700:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_adres_IP");
			  break;
			case 701:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_numeru_tonu");
			  break;
			case 702:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_dlugosci_impulsu_szuflady");
			  break;
			case 703:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_stawki_VAT");
			  break;
			case 704:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_wylogowania");
			  break;
			case 705:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_uspienia");
			  break;
			case 706:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_czasu_wylaczenia");
			  break;
			case 713:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_parametry_konfiguracji");
			  break;
			case 714:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_kontrastu_wyswietlacza");
			  break;
			case 715:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_podswietlenia_wyswietlacza");
			  break;
			case 716:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_czasu_zaniku_podswietlenia");
			  break;
			case 717:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Za_dluga_linia_naglowka_albo_stopki");
			  break;
			case 718:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_komunikacji");
			  break;
			case 719:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_protokolu_kom.");
			  break;
			case 720:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_portu");
			  break;
			case 721:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_numer_tekstu_reklamowego");
			  break;
			case 722:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Podany_czas_wychodzi_poza_wymagany_zakres");
			  break;
			case 723:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Podana_data/czas_niepoprawne");
			  break;
			case 724:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Inna_godzina_w_roznicach_czasowych_023");
			  break;
			case 726:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_zawartosc_tekstu_w_linii_wyswietlacza");
			  break;
			case 727:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_dla_przewijania_na_wyswietlaczu");
			  break;
			case 728:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_portu");
			  break;
			case 729:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_monitora_transakcji");
			  break;
			case 730:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_komputer");
			  break;
			case 731:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_TCP/IP");
			  break;
			case 732:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_monitor");
			  break;
			case 733:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety");
			  break;
			case 734:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_tunelowanie");
			  break;
			case 735:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Port_zajety_przez_odczyt_KE");
			  break;
			case 738:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_konfiguracja_Ethernetu");
			  break;
			case 739:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_typ_wyswietlacza");
			  break;
			case 740:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Dla_tego_typu_wyswietlacza_nie_mozna_ustawic_czasu_zaniku_podswietlenia");
			  break;
			case 741:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_czasu_spoza_zakresu");
			  break;
			case 746:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_konfiguracja_ramki_monitora_transakcji");
			  break;
			case 747:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.DHCP_aktywne._Funkcja_niedostepna");
			  break;
			case 748:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.DHCP_dozwolone_tylko_przy_transmisji_ethernet");
			  break;
			case 752:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Protokol_Thermal_jest_niedostepny_po_interfejsie_TCP/IP");
			  break;
			// Code 745 sits after 752, but that placement has no effect on matching. Anyone
			// looking for a code by reading down the list should not assume numeric order.
			case 745:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_numer_strony_kodowej");
			  break;
			case 820:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Negatywny_wynik_testu");
			  break;
			case 821:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_testowanej_opcji_w_konfiguracji");
			  break;
			case 857:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_na_inicjalizacje_bazy_drukarkowej");
			  break;
			// Codes 1000-1044 are a continuous run of fiscal memory keys with no gaps. A code
			// above 1044 in this family goes to default until a case is added.
			case 1000:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_fatalny_modulu_fiskalnego.");
			  break;
			case 1001:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wypieta_pamiec_fiskalna");
			  break;
			case 1002:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu");
			  break;
			case 1003:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nie_ujety_w_specyfikacji_bios");
			  break;
			case 1004:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_sumy_kontrolne");
			  break;
			case 1005:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_pierwszym_bloku_kontrolnym");
			  break;
			case 1006:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_drugim_bloku_kontrolnym");
			  break;
			case 1007:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_id_rekordu");
			  break;
			case 1008:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_inicjalizacji_adresu_startowego");
			  break;
			case 1009:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Adres_startowy_zainicjalizowany");
			  break;
			case 1010:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_unikatowy_juz_zapisany");
			  break;
			case 1011:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_numeru_w_trybie_fiskalnym");
			  break;
			case 1012:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_numeru_unikatowego");
			  break;
			case 1013:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przepelnienie_numerow_unikatowych");
			  break;
			case 1014:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_jezyk_w_numerze_unikatowym");
			  break;
			case 1015:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wiecej_niz_jeden_NIP");
			  break;
			case 1016:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_w_trybie_do_odczytu_bez_rekordu_fiskalizacji");
			  break;
			case 1017:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_liczbe_zerowan_RAM");
			  break;
			case 1018:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_liczbe_raportow_dobowych");
			  break;
			case 1019:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_numeru_unikatowego");
			  break;
			case 1020:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_statystyk_z_RD.");
			  break;
			case 1021:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_danych_z_NVR_do_weryfikacji_FM");
			  break;
			case 1022:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_danych_z_NVR_do_weryfikacji_FM");
			  break;
			case 1023:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pamiec_fiskalna_jest_mala_1Mb_zamiast_2Mb");
			  break;
			case 1024:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_zainicjalizowany_obszar_danych_w_pamieci_fiskalnej");
			  break;
			case 1025:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_format_numeru_unikatowego");
			  break;
			case 1026:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Za_duzo_blednych_blokow_w_FM");
			  break;
			case 1027:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_oznaczenia_blednego_bloku");
			  break;
			case 1028:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_nie_istnieje_-_obszar_pusty");
			  break;
			case 1029:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_z_data_pozniejsza_od_poprzedniego");
			  break;
			case 1030:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_skrotu_raportu_dobowego");
			  break;
			case 1031:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_skrotu_raportu_dobowego");
			  break;
			case 1032:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			  break;
			case 1033:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			  break;
			case 1034:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_etykiety_nosnika");
			  break;
			case 1035:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_etykiety_nosnika");
			  break;
			case 1036:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niezgodnosc_danych_kopii_elektronicznej");
			  break;
			case 1037:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_dane_w_obszarze_bitow_faktur,_brak_ciaglosci,_zaplatany_gdzies_bit_lub_podobne");
			  break;
			case 1038:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_obszarze_faktur._Obszar_nie_jest_pusty");
			  break;
			case 1039:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_miejsca_na_nowe_faktury");
			  break;
			case 1040:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Suma_faktur_z_raportow_dobowych_jest_wieksza_od_licznika_faktur");
			  break;
			case 1041:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_w_obszarze_ID_modulu_kopii");
			  break;
			case 1042:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_ID_modulu_kopii");
			  break;
			case 1043:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Obszar_ID_modulu_kopii_zapelniony");
			  break;
			case 1044:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieudana_fiskalizacja");
			  break;
			// Codes 1950-1991 use keys about receipt totals, payment amounts and discount or
			// surcharge limits. 1960 and 1963-1979 are not listed and reach default.
			case 1950:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_paragonu.");
			  break;
			case 1951:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_forma_platnosci_przekracza_max._wplate.");
			  break;
			case 1952:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			  break;
			case 1953:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Formy_platnosci_pokrywaja_juz_do_zaplaty.");
			  break;
			case 1954:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_reszty_przekracza_max._wplate.");
			  break;
			// Code 1955 reads the same key as 1952, so the two codes give the same text.
			case 1955:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			  break;
			case 1956:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_total.");
			  break;
			case 1957:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_maksymalny_zakres_paragonu.");
			  break;
			case 1958:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan.");
			  break;
			case 1959:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan_przy_stornowaniu.");
			  break;
			case 1961:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_reszty_zbyt_duza");
			  break;
			case 1962:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wplata_forma_platnosci_wartosci_0");
			  break;
			case 1980:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_bazowej_rabatu/narzutu");
			  break;
			case 1981:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_po_rabacie_/_narzucie");
			  break;
			case 1982:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_obliczania_rabatu/narzutu");
			  break;
			case 1983:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_bazowa_ujemna_lub_rowna_0");
			  break;
			case 1984:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_zerowa");
			  break;
			case 1985:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_po_rabacie_ujemna_lub_rowna_0");
			  break;
			case 1990:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niedozwolone_stornowanie_towaru._Bledny_stan_transakcji.");
			  break;
			case 1991:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niedozwolony_rabat/narzut._Bledny_stan_transakcji.");
			  break;
			// Codes 2000-2110 use keys about transaction state, dates, VAT rates, report ranges
			// and the printer database. 2001, 2053, 2059, 2061, 2065, 2066 and 2109 fall to
			// default.
			case 2000:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_VAT.");
			  break;
			case 2002:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_naglowka");
			  break;
			case 2003:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zaprogramowany_naglowek");
			  break;
			case 2004:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_aktywnych_stawek_VAT.");
			  break;
			case 2005:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_trybu_transakcji.");
			  break;
			case 2006:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_cena_(_cena__0_)");
			  break;
			case 2007:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_ilosc_(_ilosc__0_)");
			  break;
			case 2008:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_kwoty_total");
			  break;
			case 2009:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_kwoty_total,_rowna_zero");
			  break;
			case 2010:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_dobowych.");
			  break;
			case 2021:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_ponownego_ustawienia_zegara.");
			  break;
			case 2022:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zbyt_duza_roznica_dat");
			  break;
			case 2023:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Roznica_wieksza_niz_godzina_w_trybie_uzytkownika_w_trybie_fiskalnym.");
			  break;
			case 2024:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zly_format_daty_(np._13_miesiac_)");
			  break;
			case 2025:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_wczesniejsza_od_ostatniego_zapisu_do_modulu");
			  break;
			case 2026:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zegara.");
			  break;
			case 2027:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_stawek_VAT");
			  break;
			case 2028:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowana_identycznych_stawek_VAT");
			  break;
			case 2029:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledne_wartosci_stawek_VAT");
			  break;
			case 2030:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_wszystkich_nieaktywnych");
			  break;
			case 2031:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_pola_NIP.");
			  break;
			case 2032:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_numeru_unikatowego_pamieci_fiskalnej.");
			  break;
			case 2033:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_fiskalnym.");
			  break;
			case 2034:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_niefiskalnym.");
			  break;
			case 2035:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niezerowe_totalizery.");
			  break;
			case 2036:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_stanie_tylko_do_odczytu.");
			  break;
			case 2037:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_nie_jest_w_stanie_tylko_do_odczytu.");
			  break;
			case 2038:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Urzadzenie_w_trybie_transakcji.");
			  break;
			case 2039:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zerowe_totalizery.");
			  break;
			case 2040:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_obliczen_walut,_przepelnienie_przy_mnozeniu_lub_dzieleniu.");
			  break;
			case 2041:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zakonczenia_pozytywnego_paragonu_z_wartoscia_0");
			  break;
			case 2042:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledy_format_daty_poczatkowej");
			  break;
			case 2043:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledy_format_daty_koncowej");
			  break;
			case 2044:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wykonania_raportu_miesiecznego_w_danym_miesiacu");
			  break;
			case 2045:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_biezacej_daty");
			  break;
			case 2046:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_koncowa_wczesniejsza_od_daty_fiskalizacji");
			  break;
			case 2047:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_poczatkowy_lub_koncowy_rowny_zero");
			  break;
			case 2048:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_poczatkowy_wiekszy_od_numeru_koncowego");
			  break;
			case 2049:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_raportu_zbyt_duzy");
			  break;
			case 2050:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_daty_koncowej");
			  break;
			case 2051:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_tekstow.");
			  break;
			case 2052:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_transakcji");
			  break;
			case 2054:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Formy_platnosci_nie_pokrywaja_kwoty_do_zaplaty_lub_reszty");
			  break;
			case 2055:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_linia");
			  break;
			case 2056:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Tekst_pusty");
			  break;
			case 2057:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_rozmiar");
			  break;
			case 2058:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_liczba_linii.");
			  break;
			case 2060:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_stan_transakcji");
			  break;
			case 2062:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Jest_wydrukowana_czesc_jakiegos_dokumentu");
			  break;
			case 2063:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_parametru");
			  break;
			case 2064:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_rozpoczecia_wydruku_lub_transakcji");
			  break;
			case 2067:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_ustawien_konfiguracyjnych_wydrukow_/_drukarki");
			  break;
			case 2070:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Data_przegladu_wczesniejsza_od_systemowej");
			  break;
			case 2080:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieparzysta_liczba_danych_w_formacie_HEX");
			  break;
			case 2081:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niepoprawna_wartosc_dla_formatu_HEX");
			  break;
			case 2101:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zapelnienie_bazy");
			  break;
			case 2102:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Stawka_nieaktywna");
			  break;
			case 2103:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_stawka_VAT");
			  break;
			case 2104:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_nazwy");
			  break;
			case 2105:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_przypisania_stawki");
			  break;
			case 2106:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Towar_zablokowany_przez_drukarke_(nie_mozna_sprzedac_tego_towaru_w_takiej_stawce_VAT)");
			  break;
			case 2107:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_znaleziono_w_bazie_drukarkowej");
			  break;
			case 2108:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Baza_nie_jest_zapelniona");
			  break;
			case 2110:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_autoryzacji");
			  break;
			case 2501:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_raportu");
			  break;
			case 2502:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_linii_raportu");
			  break;
			case 2503:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_naglowka_raportu");
			  break;
			case 2504:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zbyt_malo_parametrow_raportu");
			  break;
			case 2505:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			  break;
			case 2506:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_rozpoczety");
			  break;
			case 2507:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_komendy");
			  break;
			case 2508:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wydrukowania_szerokiej_formatki_na_papierze_57mm");
			  break;
			case 2521:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_juz_rozpoczety");
			  break;
			// Code 2522 reads the same key as 2505, so both give the same text. Code 2521 uses its
			// own Raport_juz_rozpoczety key rather than sharing the one used by 2506.
			case 2522:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			  break;
			case 2523:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_stawka_VAT");
			  break;
			case 2532:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_liczba_kopii_faktur");
			  break;
			case 2533:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pusty_numer_faktury");
			  break;
			case 2534:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_format_wydruku");
			  break;
			case 2600:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_typ_rabatu/narzutu");
			  break;
			case 2601:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_spoza_zakresu");
			  break;
			case 2701:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_identyfikatora_stawki_podatkowej.");
			  break;
			case 2702:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_dodatkowej_stopki.");
			  break;
			case 2703:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczona_liczba_dodatkowych_stopek.");
			  break;
			case 2704:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Zbyt_slaby_akumulator.");
			  break;
			case 2705:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_identyfikator_typu_formy_platnosci.");
			  break;
			case 2706:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_zasilacza");
			  break;
			case 2710:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Usluga_o_podanym_identyfikatorze_nie_jest_uruchomiona");
			  break;
			case 2801:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_rabatu/narzutu");
			  break;
			case 2802:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_linii_sprzedazy");
			  break;
			case 2803:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowania");
			  break;
			case 2804:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_formy_platnosci");
			  break;
			case 2805:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_fiskalnej");
			  break;
			case 2806:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_dodatnich");
			  break;
			case 2807:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_ujemnych");
			  break;
			case 2808:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_wplaconych_form_platnosci");
			  break;
			case 2809:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_reszt");
			  break;
			case 2851:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_stornowania,_bledna_ilosc");
			  break;
			case 2852:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_stornowania,_bledna_wartosc");
			  break;
			// Codes 2900-2918 use keys about the electronic copy and its storage medium. 2904,
			// 2905, 2909, 2910, 2912 and 2914 are not listed.
			case 2900:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Stan_kopii_elektronicznej_nie_pozwala_na_wydrukowanie_tego_dokumentu");
			  break;
			case 2901:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_nosnika_lub_operacja_na_nosniku_trwa");
			  break;
			case 2902:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nosnik_nie_jest_poprawnie_zweryfikowany");
			  break;
			case 2903:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pamiec_podreczna_kopii_elektronicznej_zawiera_zbyt_duza_ilosc_danych");
			  break;
			case 2906:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Uszkodzony_bufor_kopii_elektronicznej._Nie_powinien_byc_tutaj_level_SDN");
			  break;
			case 2907:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_nosnika");
			  break;
			case 2908:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nosnik_nieprawidlowy_-_nieodpowiedni_dla_wybranej_operacji");
			  break;
			case 2911:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pliku_na_nosniku");
			  break;
			case 2913:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_wynik_testu");
			  break;
			case 2915:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Pusta_pamiec_podreczna");
			  break;
			case 2916:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Trwa_weryfikacja_nosnika");
			  break;
			case 2917:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledny_typ_dokumentu");
			  break;
			case 2918:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Dane_niedostepne_(nieaktualne)");
			  break;
			case 3080:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_ze_stara_data");
			  break;
			case 3084:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Automatyczna_zmiana_stawek_VAT");
			  break;
			case 3085:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_pola_daty");
			  break;
			case 3090:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_formatki");
			  break;
			case 3091:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Autoryzacja_formatki_zablokowana");
			  break;
			case 3092:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Formatka_zablokowana");
			  break;
			case 3100:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_parametru_autoryzacji_fiskalizacji");
			  break;
			case 3101:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_fiskalizacji");
			  break;
			case 3110:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_napiecia_szuflady");
			  break;
			// Codes 3051-3056 come after 3110 in the list, which does not affect matching. They
			// use currency-change keys.
			case 3051:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nie_mozna_zmienic_dwa_razy_waluty_ewidencyjnej_po_raporcie_dobowym");
			  break;
			case 3052:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_ustawienia_juz_ustawionej_waluty");
			  break;
			case 3053:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_nazwa_waluty");
			  break;
			case 3054:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Automatyczna_zmiana_waluty");
			  break;
			case 3055:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Bledna_wartosc_licznika_kursu");
			  break;
			case 3056:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_walut");
			  break;
			// Codes 3200-3258 use keys for barcode and graphics printing. 3204, 3211-3219,
			// 3223-3249 and anything above 3258 reach default.
			case 3200:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Proba_wydruku_pustego_kodu");
			  break;
			case 3201:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Kod_przekracza_obszar_papieru");
			  break;
			case 3202:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_skali_wydruku");
			  break;
			case 3203:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_Y2X_ratio");
			  break;
			case 3205:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Kod_przekracza_dopuszczalny_obszar_pamieci");
			  break;
			case 3206:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Strumien_wejsciowy_przekracza_dopuszczalna_dlugosc");
			  break;
			case 3207:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Liczba_kolumn_poza_zakresem");
			  break;
			case 3208:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Liczba_wierszy_poza_zakresem");
			  break;
			case 3209:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Poziom_korekcji_bledow_poza_zakresem");
			  break;
			case 3210:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Liczba_pikseli_na_modul_poza_zakresem");
			  break;
			case 3220:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Nieobslugiwany_typ_kodu_kreskowego");
			  break;
			case 3221:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_kodu_kreskowego");
			  break;
			case 3222:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_odczytu_kodu_kreskowego");
			  break;
			case 3250:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Numer_grafiki_poza_zakresem");
			  break;
			case 3251:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Brak_grafiki_w_slocie");
			  break;
			case 3252:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Grafika_tylko_do_odczytu");
			  break;
			case 3253:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niepoprawny_rozmiar_grafiki");
			  break;
			case 3254:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Przekroczony_rozmiar_pamieci_przeznaczony_na_grafike");
			  break;
			case 3255:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_grafiki_na_kopie_elektroniczna");
			  break;
			case 3256:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_zapisu_grafiki");
			  break;
			case 3257:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Poziom_drukowalnosci_grafik_z_kopii_poza_zakresem");
			  break;
			case 3258:
			  tmpstr = Messages.getInstance().getString("TFiscalPrinterCombo101.Niepoprawny_rozmiar_danych");
			  break;
			// This is the only branch that puts the numeric code into the text. It formats the
			// looked-up template with err_index as the single argument. Worked example: if the
			// template resolves to "code %d", err_index 9999 gives "code 9999". The template's
			// format specifiers must fit exactly one int. A template with no specifier drops the
			// number silently, because extra arguments are ignored. A stray "%", or a specifier
			// that needs a second argument, makes String.format throw an IllegalFormatException
			// out of this method.
			default:
			  tmpstr = String.format(Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_przyslala_nieznany_kod_bledu_%d"),err_index);
			  break;
          }
          // For listed codes the result is the looked-up text unchanged, with no code number
          // added. A caller that needs the number next to the message has to add it itself.
          return tmpstr;   
      
      }
   }

}
