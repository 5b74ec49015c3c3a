/*
 * Describes the PayTel2 card-payment service to the configuration framework. createParams appends
 * five parameter definitions to the inherited params list, and the getters supply the names and
 * the service class it shows. The keys in CPPayTel2ParamNames are the same strings TPT2Service
 * reads in its constructor, which is how values edited here reach the terminal connection and the
 * report settings.
 */
package pl.com.galnolix.cardpayment.paytel2;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TPT2ConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice {

   TPT2ConfigurableDevice(IConfigParamController controller) {

      super(controller);
   }

   @Override
   protected void createParams() {

      // TPT2Service selects RS232 only when the stored value equals "RS232" exactly; any other
      // value connects over Ethernet.
      String values[] = {"RS232", "Ethernet"};
      ISingleParamDef singleParamDef = SingleParamDefFactory.createSingleParamDef(
              CPPayTel2ParamNames.PT2TypeConnection,
              ISingleParamDef.ParamValueType.vt_StringList,
              "Rodzaj połączenia", 0,
              values);
      params.add(singleParamDef);

      singleParamDef = SingleParamDefFactory.createSingleParamDef(
              CPPayTel2ParamNames.PT2RS232ConnectString,
              ISingleParamDef.ParamValueType.vt_StringPort,
              "RS232 - port", "", 0, 0);
      params.add(singleParamDef);

      singleParamDef = SingleParamDefFactory.createSingleParamDef(
              CPPayTel2ParamNames.PT2HostIP,
              ISingleParamDef.ParamValueType.vt_String,
              "Ethernet - IP terminala", "192.168.0.100", 0, 0);
      params.add(singleParamDef);

      singleParamDef = SingleParamDefFactory.createSingleParamDef(
              CPPayTel2ParamNames.PT2PortIP,
              ISingleParamDef.ParamValueType.vt_Integer,
              "Ethernet - port terminala", "3000", 0, 9999);
      params.add(singleParamDef);

      // List order matters: TPT2Service maps stored index 0, 1 and 2 to SIMPLIFIED, NORMAL and
      // EXTENDED, and falls back to NORMAL for any other number.
      values = new String[]{"tylko podsumowanie", "uproszczony", "szczegółowy"};
      singleParamDef = SingleParamDefFactory.createSingleParamDef(
              CPPayTel2ParamNames.PT2PrintDailyReport,
              ISingleParamDef.ParamValueType.vt_IndexedList,
              "Raport zamknięcia - typ wydruku", 1,
              values);
      params.add(singleParamDef);

   }

   @Override
   public String getCfgClassName() {

      // Matches the package and name of TPT2Service; keep the string in step if that class moves
      // or is renamed.
      return "pl.com.galnolix.cardpayment.paytel2.TPT2Service";
   }

   @Override
   public String getCfgDeviceDescription() {

      return "Serwis kart płatniczych PayTel (terminal płatniczy Ingenico iPP3XX).";
   }

   @Override
   public String getCfgDeviceName() {

      return "PayTel (terminal Ingenico iPP3XX)";
   }

   @Override
   public String getCfgDeviceUniqueName() {

      return "CPPayTel2Service";
   }

   protected interface CPPayTel2ParamNames {

      /**
       * Same keys as TPT2Service.CPPayTel2ParamNames; change a string in both places, or the
       * service falls back to its own defaults.
       */
      String PT2TypeConnection = "PayTel2_TypeConnection";
      String PT2RS232ConnectString = "PayTel2_RS232ConnectString";
      String PT2HostIP = "PayTel2_HostIP";
      String PT2PortIP = "PayTel2_PortIP";
      String PT2PrintDailyReport = "PayTel2_DailyReportPrintType";        //   0 - prosty   1 - normalny   2 - rozszerzony
   }

}
