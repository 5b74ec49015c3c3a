/*
 Schemat bazy SQLite kasy (TDatabasePcPosSQLite) w najprostszej postaci: tabele i kolumny,
 które kod czyta i zapisuje. Polecenia oddziela wiersz "go"; plik wykonuje
 TSQLiteTools.execSQLFromInputStream. Kwoty: NUMERIC, daty: TEXT w UTC
 ("yyyy-MM-dd HH:mm:ss.SSS"), znaczniki: INTEGER 0/1.
*/
CREATE TABLE Config (
    ParamGroup TEXT,
    ParamName TEXT,
    Ordinal INTEGER DEFAULT 0,
    ParamValue TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE Pos (
    PosId INTEGER PRIMARY KEY AUTOINCREMENT,
    Number INTEGER,
    Name TEXT,
    Type INTEGER DEFAULT 0,
    IsActive INTEGER DEFAULT 1
)
go
CREATE TABLE PosDocCounter (
    Year INTEGER,
    Month INTEGER,
    DocType INTEGER,
    Counter INTEGER
)
go
CREATE TABLE OperatorProfile (
    ProfileId INTEGER PRIMARY KEY AUTOINCREMENT,
    Type INTEGER,
    Name TEXT,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE ProfileConfig (
    ProfileId INTEGER,
    ParamGroup TEXT,
    ParamName TEXT,
    Ordinal INTEGER DEFAULT 0,
    ParamValue TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE Operator (
    OperatorId INTEGER PRIMARY KEY AUTOINCREMENT,
    ProfileId INTEGER,
    IsActive INTEGER DEFAULT 1,
    Number INTEGER,
    FirstName TEXT,
    FamilyName TEXT,
    LoginName TEXT,
    IsOffline INTEGER DEFAULT 0,
    Password TEXT,
    IdCardCode TEXT,
    Description TEXT,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE OperatorShift (
    ShiftId INTEGER PRIMARY KEY AUTOINCREMENT,
    OperatorId INTEGER,
    ShiftStart TEXT,
    ShiftStop TEXT,
    ShiftStatus INTEGER,
    Type INTEGER,
    ExternalId TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE VatRate (
    VatRateId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Value NUMERIC,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE VatRateLtr (
    Letter TEXT,
    Value NUMERIC
)
go
CREATE TABLE UnitName (
    UnitNameId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Name TEXT,
    Precission INTEGER DEFAULT 0,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE ProductGroup (
    GroupId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Name TEXT,
    ExternalId TEXT,
    HiddenOnPanels INTEGER DEFAULT 0,
    HiddenOnBiller INTEGER DEFAULT 0,
    QuantityRequired INTEGER DEFAULT 0,
    WeightRequired INTEGER DEFAULT 0,
    SerialNumberRequired INTEGER DEFAULT 0,
    IsExisable INTEGER DEFAULT 0,
    CustomerAge INTEGER DEFAULT 0,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE ProductGroupTree (
    GroupId INTEGER,
    ChildGroupId INTEGER
)
go
CREATE TABLE Product (
    ProductId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    GroupId INTEGER,
    PackageId INTEGER DEFAULT 0,
    UnitNameId INTEGER,
    VatRateId INTEGER,
    Name TEXT,
    AbbrevName TEXT,
    Price1 NUMERIC DEFAULT 0,
    Price2 NUMERIC DEFAULT 0,
    Price3 NUMERIC DEFAULT 0,
    Price4 NUMERIC DEFAULT 0,
    ProductType INTEGER DEFAULT 0,
    Pkwiu TEXT,
    KitchenPrinterNumber INTEGER DEFAULT 0,
    KitchenPrinterNumbers TEXT,
    PriceModifyLevel INTEGER DEFAULT 0,
    IsExisable INTEGER DEFAULT 0,
    Creation TEXT,
    LastUpdate TEXT,
    Favorite INTEGER DEFAULT 0,
    ImageLink TEXT,
    Precission INTEGER DEFAULT 0,
    SoldAmount NUMERIC DEFAULT 0,
    SoldValue NUMERIC DEFAULT 0,
    StockAmount NUMERIC DEFAULT 0,
    StockBlocked NUMERIC DEFAULT 0,
    HideOnPos INTEGER DEFAULT 0,
    ExternalId TEXT
)
go
CREATE TABLE ProductDescription (
    ProductId INTEGER,
    DescType INTEGER,
    Ordinal INTEGER,
    Description TEXT
)
go
CREATE TABLE Barcode (
    Code TEXT,
    ProductId INTEGER,
    IsDefault INTEGER DEFAULT 0,
    Multiplier NUMERIC DEFAULT 1,
    ProductName TEXT,
    PriceLevel INTEGER DEFAULT 1,
    Price NUMERIC,
    CodeTango TEXT
)
go
CREATE TABLE BarcodeFormat (
    BarcodeFormatId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Name TEXT,
    Prefix TEXT,
    NumberLength INTEGER,
    PluGroupIdentifier INTEGER,
    PriceVerifier INTEGER,
    WeighedInterpretation INTEGER,
    WeighedPrecision INTEGER,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE GastroElement (
    GastroSetProductId INTEGER,
    Ordinal INTEGER,
    Type INTEGER,
    Price NUMERIC,
    Quantity NUMERIC,
    Name TEXT,
    IsDifferentPrice INTEGER DEFAULT 0
)
go
CREATE TABLE GastroElementList (
    GastroSetProductId INTEGER,
    Ordinal INTEGER,
    ListOrdinal INTEGER,
    ElementProductId INTEGER,
    Price NUMERIC,
    Quantity NUMERIC,
    IsDefault INTEGER DEFAULT 0,
    IsPriceFromProduct INTEGER DEFAULT 0
)
go
CREATE TABLE GastroTransition (
    Type INTEGER,
    VatRateId INTEGER,
    ProductId INTEGER
)
go
CREATE TABLE Currency (
    CurrencyId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Name TEXT,
    Code TEXT,
    Rate NUMERIC DEFAULT 1,
    IsPayoutAllowed INTEGER DEFAULT 0,
    IsDefault INTEGER DEFAULT 0,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE PaymentForm (
    PaymentFormId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Name TEXT,
    Type INTEGER,
    CardPaymentService TEXT,
    IsChangeAllowed INTEGER DEFAULT 0,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE Customer (
    CustomerId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Name TEXT,
    AbbrevName TEXT,
    Town TEXT,
    PostalCode TEXT,
    PostalName TEXT,
    Street TEXT,
    Nip TEXT,
    Phone TEXT,
    Email TEXT,
    IsRetailCustomer INTEGER DEFAULT 0,
    IsCustomer INTEGER DEFAULT 0,
    IsManufacturer INTEGER DEFAULT 0,
    IsSupplier INTEGER DEFAULT 0,
    IsShop INTEGER DEFAULT 0,
    IsCentralStore INTEGER DEFAULT 0,
    House TEXT,
    ApartmentNo TEXT,
    CountryId INTEGER,
    Wojewodztwo TEXT,
    Powiat TEXT,
    Gmina TEXT,
    USCode TEXT,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE CustomerCardFormat (
    CustomerCardFormatId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Name TEXT,
    CodeLength INTEGER,
    PrefixLength INTEGER,
    PrefixPosition INTEGER,
    YearLength INTEGER,
    CustomerCodeLength INTEGER,
    CustomerCodePosition INTEGER,
    DatePosition INTEGER,
    DiscountIdPosition INTEGER,
    Prefix TEXT,
    IsExpireDate INTEGER DEFAULT 0,
    IsMonth INTEGER DEFAULT 0,
    IsControlDigit INTEGER DEFAULT 0,
    IsAutoRecognize INTEGER DEFAULT 0,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE DiscountLevel (
    LevelNumber INTEGER PRIMARY KEY AUTOINCREMENT,
    DiscountRate NUMERIC,
    Name TEXT,
    IsActive INTEGER DEFAULT 1,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE DiscountDefined (
    DiscountDefinedId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsActive INTEGER DEFAULT 1,
    Type INTEGER,
    Name TEXT,
    Purpose INTEGER,
    DateFrom TEXT,
    DateTo TEXT,
    Days TEXT,
    Hours TEXT,
    DefaultValue NUMERIC,
    MaxValue NUMERIC,
    IsEditable INTEGER DEFAULT 0,
    IsObligatory INTEGER DEFAULT 0,
    IsPriceModify INTEGER DEFAULT 0,
    RestrictionType INTEGER,
    PurchaseValueFrom NUMERIC,
    PurchaseValueTo NUMERIC,
    ProductGroupId INTEGER,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE RadDiscountDefinition (
    UniqueId TEXT PRIMARY KEY,
    ProductCode TEXT,
    Name TEXT,
    DateStart TEXT,
    DateStop TEXT,
    LimitRemaining NUMERIC,
    DiscountType INTEGER,
    DiscountValue NUMERIC,
    LastUpdate TEXT
)
go
CREATE TABLE Receipt (
    ReceiptId INTEGER PRIMARY KEY AUTOINCREMENT,
    PosId INTEGER,
    OperatorId INTEGER,
    ShiftId INTEGER,
    CustomerId INTEGER,
    TaxPayerId INTEGER,
    IsActive INTEGER DEFAULT 1,
    Type INTEGER,
    VatMarkup INTEGER DEFAULT 0,
    DocCounter INTEGER DEFAULT 0,
    DocNr TEXT,
    OperationDate TEXT,
    CustomerCard TEXT,
    PostalCode TEXT,
    TotalBrutto NUMERIC DEFAULT 0,
    TotalNetto NUMERIC DEFAULT 0,
    TotalDiscount NUMERIC DEFAULT 0,
    DepositSold NUMERIC DEFAULT 0,
    DepositReturned NUMERIC DEFAULT 0,
    TotalPrepaid NUMERIC DEFAULT 0,
    TotalBill NUMERIC DEFAULT 0,
    TotalToPay NUMERIC DEFAULT 0,
    PrinterStatus INTEGER DEFAULT 0,
    PrinterNumber INTEGER DEFAULT 0,
    PrintoutNumber INTEGER DEFAULT 0,
    PrinterReportNumber INTEGER DEFAULT 0,
    ValueDiscount NUMERIC DEFAULT 0,
    DiscountRoundupMethod INTEGER DEFAULT 0,
    Creation TEXT,
    LastUpdate TEXT,
    CustomerId2Type INTEGER DEFAULT 0,
    CustomerId2 TEXT,
    ExtType INTEGER DEFAULT 0,
    ExternalId TEXT
)
go
CREATE TABLE ReceiptItem (
    ReceiptItemId INTEGER PRIMARY KEY AUTOINCREMENT,
    PosId INTEGER,
    ReceiptId INTEGER,
    ProductId INTEGER,
    VatRate NUMERIC,
    ProductType INTEGER,
    BasePrice NUMERIC,
    Price NUMERIC,
    DiscountType INTEGER,
    DiscountValue NUMERIC,
    Quantity NUMERIC,
    TotalBrutto NUMERIC,
    TotalNetto NUMERIC,
    TotalDiscount NUMERIC,
    IsStorno INTEGER DEFAULT 0,
    IsReturn INTEGER DEFAULT 0,
    Barcode TEXT,
    PriceMin NUMERIC,
    LotId INTEGER,
    LotNr TEXT,
    ExtReceiptItemId INTEGER,
    ExternalId TEXT
)
go
CREATE TABLE ReceiptItemIndex (
    PosId INTEGER,
    ReceiptId INTEGER,
    ReceiptItemId INTEGER,
    Type INTEGER,
    Ordinal INTEGER,
    ItemIndex TEXT
)
go
CREATE TABLE ReceiptDescription (
    ReceiptId INTEGER,
    PosId INTEGER,
    DescType INTEGER,
    Ordinal INTEGER,
    Description TEXT
)
go
CREATE TABLE ReceiptPayment (
    PaymentFormId INTEGER,
    CurrencyId INTEGER,
    PosId INTEGER,
    ReceiptId INTEGER,
    Value NUMERIC,
    ValueInCurrency NUMERIC,
    Change NUMERIC,
    ChangeInCurrency NUMERIC,
    Description TEXT
)
go
CREATE TABLE ReceiptCurrency (
    CurrencyId INTEGER,
    PosId INTEGER,
    ReceiptId INTEGER,
    CurrencyRate NUMERIC,
    Total NUMERIC,
    TotalInCurrency NUMERIC
)
go
CREATE TABLE ReceiptVat (
    ReceiptId INTEGER,
    PosId INTEGER,
    VatRate NUMERIC,
    Type INTEGER,
    Netto NUMERIC,
    Vat NUMERIC,
    Brutto NUMERIC
)
go
CREATE TABLE ReceiptToReceipt (
    ReceiptId INTEGER,
    PosId INTEGER,
    ReceiptId2 INTEGER,
    PosId2 INTEGER,
    Type INTEGER
)
go
CREATE TABLE PaymentPlan (
    PosId INTEGER,
    ReceiptId INTEGER,
    Ordinal INTEGER,
    Type INTEGER,
    PaymentDate TEXT,
    PaymentFormType INTEGER,
    Completed INTEGER DEFAULT 0
)
go
CREATE TABLE FiscalReport (
    FiscalReportId INTEGER PRIMARY KEY AUTOINCREMENT,
    PosId INTEGER,
    OperatorId INTEGER,
    ReportDate TEXT,
    IsActive INTEGER DEFAULT 1,
    Type INTEGER,
    FiscalReportNumber INTEGER,
    ReceiptCount INTEGER,
    PrintoutCount INTEGER,
    ExternalId TEXT,
    Creation TEXT,
    LastUpdate TEXT
)
go
CREATE TABLE FiscalReportVat (
    PosId INTEGER,
    FiscalReportId INTEGER,
    Type INTEGER,
    VatRateValue NUMERIC,
    Brutto NUMERIC,
    Vat NUMERIC
)
go
CREATE TABLE FiscalReportECopy (
    ReportId INTEGER PRIMARY KEY AUTOINCREMENT,
    PosId INTEGER,
    LastUpdate TEXT,
    FormatForPharmacyPrinter INTEGER,
    SupportForPharmacyFunctions INTEGER,
    ReportDate TEXT,
    ReceiptCount INTEGER,
    CancelledReceiptCount INTEGER,
    DbChangesCount INTEGER,
    DailyReportNumber INTEGER,
    SaleBruttoValue NUMERIC,
    PTUValue NUMERIC,
    PrintoutCount INTEGER,
    ResetCount INTEGER,
    LastReceiptNumber INTEGER,
    LastPrintoutNumber INTEGER,
    ValuationCount INTEGER,
    CancelledReceiptValue NUMERIC,
    Payment NUMERIC,
    TotalizerA NUMERIC,
    TotalizerB NUMERIC,
    TotalizerC NUMERIC,
    TotalizerD NUMERIC,
    TotalizerE NUMERIC,
    TotalizerF NUMERIC,
    TotalizerG NUMERIC,
    PTUA NUMERIC,
    PTUB NUMERIC,
    PTUC NUMERIC,
    PTUD NUMERIC,
    PTUE NUMERIC,
    PTUF NUMERIC,
    PTUG NUMERIC,
    TotalValuePTU_A NUMERIC,
    TotalValuePTU_B NUMERIC,
    TotalValuePTU_C NUMERIC,
    TotalValuePTU_D NUMERIC,
    TotalValuePTU_E NUMERIC,
    TotalValuePTU_F NUMERIC,
    TotalValuePTU_G NUMERIC,
    TotalValuePTU NUMERIC,
    TotalSaleBrutto NUMERIC,
    TotalizerA_FV NUMERIC,
    TotalizerB_FV NUMERIC,
    TotalizerC_FV NUMERIC,
    TotalizerD_FV NUMERIC,
    TotalizerE_FV NUMERIC,
    TotalizerF_FV NUMERIC,
    TotalizerG_FV NUMERIC,
    PTUA_FV NUMERIC,
    PTUB_FV NUMERIC,
    PTUC_FV NUMERIC,
    PTUD_FV NUMERIC,
    PTUE_FV NUMERIC,
    PTUF_FV NUMERIC,
    PTUG_FV NUMERIC,
    TotalValuePTU_A_FV NUMERIC,
    TotalValuePTU_B_FV NUMERIC,
    TotalValuePTU_C_FV NUMERIC,
    TotalValuePTU_D_FV NUMERIC,
    TotalValuePTU_E_FV NUMERIC,
    TotalValuePTU_F_FV NUMERIC,
    TotalValuePTU_G_FV NUMERIC,
    TotalValuePTU_FV NUMERIC,
    TotalSaleBruttoFV NUMERIC,
    InvoiceCount INTEGER,
    LastInvoiceNumber INTEGER,
    TotalSaleFV NUMERIC,
    TotalPTU_FV NUMERIC,
    RatePTU_A INTEGER,
    RatePTU_B INTEGER,
    RatePTU_C INTEGER,
    RatePTU_D INTEGER,
    RatePTU_E INTEGER,
    RatePTU_F INTEGER,
    RatePTU_G INTEGER,
    CurrencyName TEXT,
    CancelledValuationCount INTEGER,
    ShortcutFromElectronicCopyData TEXT,
    FirstSale TEXT,
    LastSale TEXT
)
go
