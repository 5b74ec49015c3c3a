package pl.com.galnolix.cardpayment.paytel;

import pl.com.galnolix.stela.tools.TTools;

/**
 * Obsługa komend PayTel.
 * 
 */
public class TPayTelPacket {
    
    enum Operation{
          StartApplication
        , Progress
        , EndTransaction
    }
    
    enum Transaction{
          None
        , Success
        , SuccessByUser
        , Failed
        , FailedLRC
    }
    
    /**
     * Konstruktor.
     */
    TPayTelPacket() {
        operation = Operation.StartApplication;
        transaction = Transaction.None;
    }

    
    /**
     * Parsowanie danych z terminala.
     * @param data 
     */
    public void parseData(String data){
        int mesSize;
        if (data.startsWith("33")){
            if (checkLRC(data)) {
                // transakcja zakończona
                mesSize = Integer.parseInt(data.substring(10, 16));
                if (mesSize == 0) {
                    // sukces transakcji
                    operation = Operation.EndTransaction;
                    transaction = Transaction.Success;
                }
                else {
                    // niepowodzenie
                    operation = Operation.EndTransaction;
                    transaction = Transaction.Failed;
                    errorMsg = data.substring( 82, data.length()-2 );
                }
            } 
            else {
                operation = Operation.EndTransaction;
                transaction = Transaction.FailedLRC;
            }
        }
        else if (data.equals("EndedByUser")){
            // życzenie kasjera
            operation = Operation.EndTransaction;
            transaction = Transaction.SuccessByUser;
        }
        else{
            // coś na temat postępu transakcji
            operation = Operation.Progress;
            if( data.equals("#") ) progressMsg = "Odczytano kartę.";
            else if( data.equals("!") ) progressMsg = "Wprowadzono PIN.";
            else if( data.equals("%") ) progressMsg = "Zaakceptowano kwotę transakcji.";
            else if( data.equals("1") ) progressMsg = "Rozpoczęcie 1 próby połączenia.";
            else if( data.equals("2") ) progressMsg = "Rozpoczęcie 2 próby połączenia.";
            else if( data.equals("3") ) progressMsg = "Rozpoczęcie 3 próby połączenia.";
            else if( data.equals("*") ) progressMsg = "Trwa autoryzacja głosowa.";
            else if( data.equals("$") ) progressMsg = "Przesłano żądanie.";
            else if( data.equals("@") ) progressMsg = "Rozpoczęto sprawdzanie podpisu klienta.";
            else if( data.equals("^") ) progressMsg = "Rozpoczęto sprawdzanie tożsamości klienta.";
            else if( data.equals("=") ) progressMsg = "Oczekiwanie na potwierdzenie transakcji przez klienta.";
            else if( data.equals("O") ) progressMsg = "Wprowadzono stan licznika km.";
            else if( data.equals("R") ) progressMsg = "Wprowadzono kwotę do wypłaty w gotówce.";
            else progressMsg = "Operacja w toku...";
        }
    }
    
    /**
     * Metoda zwraca komunikat o postępie transakcji - tylko wtedy, gdy operacja
     * jeszcze trwa, czyli dla operation=Operation.Progress.
     * @return String z komunikatem dla kasjera
     */
    public String getProgressMsg(){
        return progressMsg;
    }
    
    /**
     * Metoda zwraca komunikat wysłany przez terminal, gdy transakcja została
     * przerwana w wyniku błędu/awarii.
     * @return String z komunikatem dla kasjera
     */
    public String getErrorMsg(){
        return errorMsg;
    }
    
    /**
     * Metoda zwraca rodzaj operacji po jaką nastąpił odbiór danych.
     * @return Operation
     */
    public Operation getOperation(){
        return operation;
    }
    
    /**
     * Metoda zwraca informację o tym, co się stało, że transakcja zakończyła się.
     * Jeśli transakcja jeszcze trwa, metoda zwraca Transaction.None.
     * @return Transaction
     */
    public Transaction getEndTransation(){
        return transaction;
    }
    
    private boolean checkLRC(String data) {
        // 8-bitowa suma XOR
        byte sum = 0;
        // do LRC doliczyć STX do obliczeń
        byte[] strb = TTools.strLSBBytes("\u0002" + data.substring(0, data.length() - 2));

        for( byte b:strb) sum ^= b;

        // zrób z niej drukowalny String heksdecymalny i porównaj
        String myLRC = String.format("%02X", sum);
        String otherLRC = data.substring(data.length() - 2, data.length());
        return myLRC.equals(otherLRC);
    }
    ////////////////////////////////////////////////////////////////////////////
    //
    // F I E L D S
    //
    ////////////////////////////////////////////////////////////////////////////
    
    private Operation operation;
    private Transaction transaction;
    private String progressMsg;
    private String errorMsg;
}
