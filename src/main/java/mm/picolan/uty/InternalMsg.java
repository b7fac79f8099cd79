package mm.picolan.uty;

// InternalMsg - gestione dei messaggi interni a picolan (notifiche)
public interface InternalMsg {

    // notifica una informazione
    public  void msg_notify(String action, String data);
}
