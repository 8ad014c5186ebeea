package de.bellero.adept2.core.activityrepository.bundle;

import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;

import java.util.ResourceBundle;
import java.util.UUID;

public final class BundleFormat
{
  private static String companyName;

  static
  {
    final String baseName = "GlobalNames";
    ResourceBundle bundle;
    if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9"))
    {
      // Java 9 and newer always reads .properties files in UTF-8 anyway.
      bundle = ResourceBundle.getBundle(baseName);
    }
    else
    {
      // Java 8 and older always read .properties files in ISO-8859-1.
      bundle = ResourceBundle.getBundle(baseName, new Utf8ResourceBundleControl());
    }
    // A missing GlobalNames bundle or CompanyName key throws here and fails class initialisation.
    // Every later use of BundleFormat then fails with NoClassDefFoundError.
    companyName = bundle.getString("CompanyName");
  }

  public static final String ECB_FILEEXT = "acb";

  /**
   * Static initialisers run in textual order, so the static block above must stay before these two
   * fields. Otherwise companyName is still null here and both names start with "null".
   */
  public static final String ECB_NAME = companyName + " EC Bundle";

  public static final String ECB_LONGNAME = companyName + " Executable Component Bundle";

  public static final String ECB_SHORTNAME = "EC Bundle";

  static final String ECB_VERSION_ENTRY = "version";

  /**
   * Every prefix ends in "/", so names are appended directly after it.
   */
  public static enum ECBEntity
  {
    ECD("ecd/"),
    OP("op/"),
    ATD("atd/"),
    CS("cs/"),
    ID("id/"),
    RES("res/"),
    ICO("ico/");

    private final String prefix;

    private ECBEntity(String prefix)
    {
      this.prefix = prefix;
    }

    public String prefix()
    {
      return prefix;
    }
  }

  // ECB Entry Prefixes

  /**
   * Not API. Prefix for all entries of an operation.
   * <p>
   * The operation prefix is of the form {@code op/<ecname>/}.
   *
   * @param ecName
   *          the name of the executable component
   * @return the prefix
   */
  static String getOpEntryPrefix(String ecName)
  {
    // The trailing slash keeps similar names apart: "op/Mail/" does not match entries under
    // "op/MailX/".
    return ECBEntity.OP.prefix() + ecName + "/";
  }

  /**
   * Not API. Prefix for all entries of an activity template.
   * <p>
   * The activity template prefix is of the form {@code atd/<ecname>/<opname>/}.
   *
   * @param ecName
   *          the name of the executable component
   * @param opName
   *          the name of the operation
   * @return the prefix
   */
  static String getATDEntryPrefix(String ecName, String opName)
  {
    return ECBEntity.ATD.prefix() + ecName + "/" + opName + "/";
  }

  // ECB Entry Names

  static String getECDEntryName(String ecName)
  {
    return ECBEntity.ECD.prefix() + ecName;
  }

  /**
   * Not API. The name of the ecb entry that contains the definition of the
   * service operation {@code opName} in the executable component
   * {@code ecName}.
   *
   * @param ecName
   *          the name of the executable component
   * @param opName
   *          the name of the operation
   * @return the entry name
   */
  static String getOpEntryName(String ecName, String opName)
  {
    return getOpEntryPrefix(ecName) + opName;
  }

  /**
   * Not API. The name of the ecb entry for {@code csName}.
   *
   * @param csName
   *          the name of the stored method
   * @return the entry name
   */
  static String getCSEntryName(String csName)
  {
    return ECBEntity.CS.prefix() + csName;
  }

  /**
   * Not API. The name of the ecb entry that contains the definition of the
   * activity template.
   *
   * @param ecName
   *          the name of the executable component
   * @param opName
   *          the name of the operation
   * @param atdName
   *          the name of the activity template
   * @return the entry name
   */
  static String getATDEntryName(String ecName, String opName, String atdName)
  {
    return getATDEntryPrefix(ecName, opName) + atdName;
  }

  static String getIdentifierEntryName(UUID identifierID)
  {
    return ECBEntity.ID.prefix() + identifierID.toString();
  }

  static String getResEntryName(UUID id)
  {
    return ECBEntity.RES.prefix() + id.toString();
  }

  static String getResDataEntryName(UUID id)
  {
    // The "$data" suffix keeps the data entry separate from the entry for the same ID, e.g.
    // "res/<id>" and "res/<id>$data".
    return getResEntryName(id) + "$data";
  }

  static String getIconEntryName(UUID id)
  {
    return ECBEntity.ICO.prefix() + id.toString();
  }

  static String getIconDataEntryName(UUID id, IconDescriptor.Dimension dim)
  {
    // Example: a 16 by 32 dimension gives "ico/<id>$16,32$data", so each icon size has its own
    // data entry.
    return getIconEntryName(id) + "$" + dim.width + "," + dim.height + "$data";
  }

  private BundleFormat()
  {
    // this is a utility class.
  }
}
