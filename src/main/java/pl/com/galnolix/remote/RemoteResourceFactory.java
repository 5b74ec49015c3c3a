package pl.com.galnolix.remote;

import pl.com.galnolix.channel.IdentifierCodec;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.version.AppVersion;

public class RemoteResourceFactory {

  public static RemoteResource create(String host,
          // adres hosta zasobu  serwera rozproszonego
          int port,
          // numer portu zasobu serwera rozproszonego
          String resourceName,
          // nazwa zasobu
          String user,
          String password,
          IdentifierCodec dataCodec,
          // identyfikator kodowania baz danych UDR struct
          AppVersion usedProtocolVersion,
          // wersja klienta dla zasobu zdalnego
          Logger logger,
          int timeout,
          // limit czasu dla żądań
          boolean reconnect,
          // przywracanie połączenia z zasobem
          boolean withEncryption,
          // używanie szyfrowania
          String keyPassword,
          boolean secureConnection)
          // bezpieczne połączenie
          throws RemoteResourceException {

    return new RemoteResourceImpl(host, port, resourceName, user, password,
            logger, dataCodec, usedProtocolVersion, timeout, reconnect,
            withEncryption, keyPassword, secureConnection);
  }

  public static RemoteResource create(String host,
          // adres hosta zasobu  serwera rozproszonego
          int port,
          // numer portu zasobu serwera rozproszonego
          String resourceName,
          // nazwa zasobu
          String user,
          String password,
          IdentifierCodec dataCodec,
          // identyfikator kodowania baz danych UDR struct
          AppVersion usedProtocolVersion,
          // wersja klienta dla zasobu zdalnego
          Logger logger,
          int timeout,
          // limit czasu dla żądań
          boolean reconnect,
          // przywracanie połączenia z zasobem
          boolean withEncryption,
          // używanie szyfrowania
          String keyPassword,
          boolean secureConnection,
          // bezpieczne połączenie
          boolean compatibilityMode)
          // tryb kompatybilności
          throws RemoteResourceException {

    RemoteResourceImpl r = new RemoteResourceImpl();
    r.legacyMode = compatibilityMode;
    r.init(host, port, resourceName, user, password, logger, dataCodec, usedProtocolVersion, timeout, reconnect,
            withEncryption, keyPassword, secureConnection);
    return r;
  }
}
