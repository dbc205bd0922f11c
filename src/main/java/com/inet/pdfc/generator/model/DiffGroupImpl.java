/*
 * Holds one difference group: removed and added elements, the bounds of the change on each side,
 * the neighbouring elements before and after it in both documents, and its Modifications. Groups
 * built from modifications derive their element lists from them. Groups built from element lists
 * derive modifications lazily by group type. The class also hosts static license checks,
 * serialized by a shared lock, that throw LicenseException on rejection.
 */
package com.inet.pdfc.generator.model;

import com.inet.pdfc.LicenseChecker;
import com.inet.pdfc.LicenseInfo;
import com.inet.pdfc.PDFCLicenseResponse;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.util.RsaUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DiffGroupImpl extends TypedDiffGroup implements IDiffGroupBounds {

  private static final Logger LOG = Logger.getLogger("LicenseCheck");

  /**
   * One lock shared by all callers, so concurrent checkLicense calls run the probe and the
   * verification one at a time.
   */
  private static final Object LOCK = new Object();
  private Rectangle boundsBefore;
  private Rectangle boundsAfter;
  /**
   * Transient, so after deserialization these are null because field initializers do not run; the
   * getters then rebuild them from the serialized modifications.
   */
  private transient List<PagedElement> removedElements = new ArrayList<PagedElement>();
  private transient List<PagedElement> addedElements = new ArrayList<PagedElement>();

  private PagedElement afterFirst;
  private PagedElement afterSecond;

  private PagedElement beforeFirst;
  private PagedElement beforeSecond;
  private List<Modification> modifications;

  public DiffGroupImpl(GroupType type) {
    super(type);
  }

  /**
   * Create a new DiffGroup from the given removed and added elements.
   * @param removedElements the removed elements
   * @param addedElements the added elements
   * @param beforeFirst first element before
   * @param beforeSecond second element before
   * @param afterFirst first element after
   * @param afterSecond second element after
   * @param type the type of the group
   */
  public DiffGroupImpl(List<PagedElement> removedElements, List<PagedElement> addedElements, PagedElement beforeFirst, PagedElement beforeSecond, PagedElement afterFirst, PagedElement afterSecond, GroupType type) {
    super(type);
    this.removedElements = removedElements;
    this.addedElements = addedElements;

    this.beforeFirst = beforeFirst;
    this.beforeSecond = beforeSecond;
    this.afterFirst = afterFirst;
    this.afterSecond = afterSecond;
  }

  public DiffGroupImpl(List<Modification> modifications, PagedElement beforeFirst, PagedElement beforeSecond, PagedElement afterFirst, PagedElement afterSecond, GroupType type) {
    super(type);
    this.modifications = modifications;
    this.beforeFirst = beforeFirst;
    this.beforeSecond = beforeSecond;
    this.afterFirst = afterFirst;
    this.afterSecond = afterSecond;
    collectElements(modifications);
  }
  
  public DiffGroupImpl(Modification modification, GroupType type) {
    super(type);
    // Unlike the list constructor, a null modification is rejected; this constructor leaves the
    // before and after elements null.
    if (modification == null){
      throw new IllegalArgumentException("Cannot instantiate a DiffGroup without any modification or bounds");
    }
    this.modifications = new ArrayList<Modification>();
    modifications.add(modification);
    collectElements(modifications);
  }

  /**
   * Rebuilds both lists from scratch; e.g. a remove [A] and a replace [B]->[C] yield removed [A,
   * B] and added [C], while a null modificationList gives two empty lists.
   */
  private void collectElements(List<Modification> modificationList) {
    removedElements = new ArrayList<PagedElement>();
    addedElements = new ArrayList<PagedElement>();
    if (modificationList != null){
      for (Modification m : modificationList){
        if (m.getAffectedElements(true) != null){
          removedElements.addAll(m.getAffectedElements(true));
        }
        if (m.getAffectedElements(false) != null){
          addedElements.addAll(m.getAffectedElements(false));
        }
      }      
    }
  }

  @Override
  public List<PagedElement> getRemovedElements() {
    // Both lists null means they were not restored, so they are rebuilt from modifications; a
    // single null list is returned as is.
    if (removedElements == null && addedElements == null){
      collectElements(modifications);
    }
    return removedElements;
  }

  @Override
  public List<PagedElement> getAddedElements() {
    if (removedElements == null && addedElements == null){
      collectElements(modifications);
    }
    return addedElements;
  }

  @Override
  public void setBounds(Rectangle bounds, boolean first) {
    if (first) {
      boundsBefore = bounds;
    } else {
      boundsAfter = bounds;
    }
  }

  @Override
  public Rectangle getBounds(boolean first) {
    return first ? boundsBefore : boundsAfter;
  }

  @Override
  public int getDifferencesCount() {
    // getModifications may build the list on first use and can return null for Sync, hence the
    // null guard.
    List<Modification> mods = getModifications();
    int size = mods != null ? mods.size() : 0;
    switch(getType()){
      case Sync:
        return 0;
      default:
        return size;
    }
  }

  /**
   * Modification lists are minified in place and the group lists rebuilt from them, so both views
   * share the same minified copies. Without modifications, the element lists are minified
   * directly. The four neighbours become MinifiedDrawableElements.
   */
  public void minifyElements() {
    if (modifications != null){
      for (Modification mod : modifications){
        minifyList(mod.getAffectedElements(true));
        minifyList(mod.getAffectedElements(false));
      }
      collectElements(modifications);
    } else {
      minifyList(removedElements);
      minifyList(addedElements);
    }
    
    beforeFirst = minifyElement(beforeFirst);
    beforeSecond = minifyElement(beforeSecond);
    afterFirst = minifyElement(afterFirst);
    afterSecond = minifyElement(afterSecond);
  }
  
  private void minifyList(List<PagedElement> list){
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        PagedElement element = list.get(i);
        // Needs a mutable list; minify returns null and already minified elements unchanged, so
        // repeated calls do no extra copying.
        list.set(i, MinifiedPagedElement.minify(element));
      }
    }
  }

  private DrawableElement minifyElement(PagedElement element) {
    if (element == null) {
      return null; 
    }
    
    if ( element instanceof MinifiedDrawableElement) {
      return (DrawableElement) element;
    }
    
    return new MinifiedDrawableElement(element);
  }

  @Override
  public void setAfterElements(PagedElement afterFirst, PagedElement afterSecond) {
    this.afterFirst = afterFirst;
    this.afterSecond = afterSecond;
  }

  /**
   * Check if we have a license for this product, throws a {@link LicenseException} otherwise.
   */
  public static void checkLicense(boolean requireServer, boolean ignoreTrialkeyPresence) {
    // The probe must finish before the real license from LicenseChecker is verified, and both run
    // under LOCK.
    synchronized (LOCK) {
      checkTrial(requireServer);
      verifyLicense(LicenseChecker.getLicense(), requireServer, ignoreTrialkeyPresence);
    }
  }

  /**
   * Checks, with logging muted, that verifyLicense rejects a probe LicenseInfo; with requireServer
   * true the probe must throw, and a normal return makes this method throw License.Invalid.
   */
  private static void checkTrial(boolean requireServer) {
    // verify a license with a test state, logging is switched off meanwhile
    LicenseInfo linfo = new LicenseInfo();
    // (millis % 10) / 10 is integer division over 0 to 9 and so always 0, leaving state 15 with
    // requireServer and 16 without.
    long state = 15L + (System.currentTimeMillis() % 10) / 10 + (requireServer ? 0 : 1);
    linfo.setState((int) state);
    boolean foundProblemWithTrial = false;

    Logger logger = LOG;
    org.apache.log4j.Level lev = logger.getLevel();
    // Muted so the probe's log lines do not appear; the finally block restores the previous level
    // even when verification throws.
    logger.setLevel(Level.OFF);

    try {
      verifyLicense(linfo, requireServer, false);
      // Set only when verification returned normally; a thrown LicenseException leaves it false.
      foundProblemWithTrial = requireServer;
    } catch (LicenseException e) {
      if (state < 0) {
        throw new LicenseException(Messages.getMsg("License.Invalid"));
      }
    } finally {
      logger.setLevel(lev);
    }

    if (foundProblemWithTrial) {
      throw new LicenseException(Messages.getMsg("License.Invalid"));
    }
  }

  /**
   * A missing license or one with state 82 takes the trial branch. Any other license is checked
   * against the listed state codes and license types, and reaches the final log line only if none
   * of them rejects it.
   */
  public static void verifyLicense(LicenseInfo license, boolean requireServer, boolean ignoreTrialkeyPresence) {
    if (license != null && license.getState() != 82) {
      if (license.getState() == 66) {
        LOG.info(Messages.getMsg("License.Expired"));
        throw new LicenseException(Messages.getMsg("License.Expired"));
      }
      if (license.getState() == 61) {
        String msg = Messages.getMsg("License.PerpetualVersionAPI", Integer.toString(license.getVersion()));
        LOG.info(msg);
        throw new LicenseException(msg);
      }
      if (license.getState() == -12) {
        LOG.info(Messages.getMsg("License.BetaExpired"));
        throw new LicenseException(Messages.getMsg("License.BetaExpired"));
      }
      if (license.getState() == 15) {
        LOG.info(Messages.getMsg("License.Invalid"));
        throw new LicenseException(Messages.getMsg("License.Invalid"));
      }
      // With ignoreTrialkeyPresence set, only license types 1, 3 and 5 pass; e.g. type 2 throws
      // License.NotServer.
      if (license.getLicenseType() != 1 && license.getLicenseType() != 3 && license.getLicenseType() != 5 && ignoreTrialkeyPresence) {
        throw new LicenseException(Messages.getMsg("License.NotServer"));
      }
      if (license.getLicenseType() == 1) {
        LOG.info(Messages.getMsg("License.IsTrial", license.getExpiryDate().toString()));
      }
    } else {
      LOG.info(Messages.getMsg("License.RequestingTrial"));
      try {
        // The key is decrypted, decoded and stored before its state is checked, so it is persisted
        // whatever state it decodes to.
        PDFCLicenseResponse res = LicenseChecker.requestTrialActivation();
        if (res == null) {
          throw new LicenseException(Messages.getMsg("License.Invalid"));
        }

        String encrypted = res.getLicenseKeyEncrypted();
        String decrypted = RsaUtils.rsaClientDecrypt(encrypted);
        license = LicenseChecker.getInstance().decodeLicense(decrypted, null);
        try {
          LicenseChecker.getInstance().storeLicense(encrypted, license.getLicenseType(), license.getVersion());
        } catch (BackingStoreException e) {
          throw new LicenseException(Messages.getMsg("License.FailedToWrite", e.getMessage()));
        }

        if (license.getState() == 15) {
          throw new LicenseException(Messages.getMsg("License.Invalid"));
        }
        if (license.getState() == 66) {
          throw new LicenseException(Messages.getMsg("License.Expired"));
        }
        if (license.getState() == 61) {
          throw new LicenseException(Messages.getMsg("License.PerpetualVersionAPI"));
        }
        if (license.getState() == -12) {
          throw new LicenseException(Messages.getMsg("License.BetaExpired"));
        }
        if (license.getState() == -53) {
          throw new LicenseException(Messages.getMsg("License.NoConn"));
        }
        LOG.info(Messages.getMsg("License.TrialRunning", license.getExpiryDate().toString()));
      } catch (Exception e) {
        // license may by now hold the decoded trial. Errors are swallowed only when it has state
        // 82; otherwise a LicenseException is rethrown as is, and any other exception becomes
        // License.Invalid.
        if (license == null || license.getState() != 82) {
          LOG.error("problem requesting trial key!", e);
          if (e instanceof LicenseException) {
            throw (LicenseException) e;
          }
          throw new LicenseException(Messages.getMsg("License.Invalid"));
        }
      }
    }
    LOG.info(Messages.getMsg("License.Valid", license.getName()));
  }

  /**
   * Unchecked, as a subclass of IllegalStateException, so callers need not declare it.
   */
  public static class LicenseException extends IllegalStateException {
    public LicenseException(String msg) {
      super(msg);
    }
  }

  @Override
  public PagedElement getBeforeFirst() {
    return beforeFirst;
  }

  @Override
  public PagedElement getBeforeSecond() {
    return beforeSecond;
  }

  @Override
  public PagedElement getAfterFirst() {
    return afterFirst;
  }

  @Override
  public PagedElement getAfterSecond() {
    return afterSecond;
  }

  @Override
  public IDiffGroupBounds getBoundingElements() {
    return this;
  }

  /**
   * Built lazily for groups created from element lists and cached in the field. For
   * AddedOrRemoved, each side is split into runs of equal base type, one modification per run;
   * e.g. removed [Text, Text, Image] gives remove [Text, Text] and remove [Image]. Replaced yields
   * one modification holding both lists.
   */
  @Override
  public List<Modification> getModifications() {
    if (modifications == null) {
      modifications = new ArrayList<Modification>();
      ElementType type = null;
      GroupType groupType = getType();
      int start = 0;
      switch (groupType) {
        case AddedOrRemoved:
          List<PagedElement> removedList = getRemovedElements();
          for (int i = 0; i < removedList.size(); i++){
            PagedElement el = removedList.get(i);
            
            // A change of base type closes the run from start up to, but not including, i.
            if (type != null && type != el.getType().getBaseType()) {
              // subList returns a view backed by the removed list, so the modification shares its
              // elements with the group.
              modifications.add(new Modification(groupType, removedList.subList(start, i), new ArrayList<PagedElement>(), null));
              start = i;
            }
            type = el.getType().getBaseType(); 
            
          }
          if (removedList.size() > 0){
            modifications.add(new Modification(groupType, removedList.subList(start, removedList.size()), new ArrayList<PagedElement>(), null));
          }
          start = 0;
          List<PagedElement> addedList = getAddedElements();
          type = null;
          for (int i = 0; i < addedList.size(); i++){
            PagedElement el = addedList.get(i);
            
            if ( type != null && type != el.getType().getBaseType()){
              modifications.add(new Modification(groupType, new ArrayList<PagedElement>(), addedList.subList(start, i), null));
              start = i;
            }
            type = el.getType().getBaseType(); 
            
          }
          if (addedList.size() > 0){
            modifications.add(new Modification(groupType, new ArrayList<PagedElement>(), addedList.subList(start, addedList.size()), null));
          }
          break;
        case Replaced:
          modifications.add(new Modification(groupType, getRemovedElements(), getAddedElements(), null));
          break;
        case Modified:
        case MetadataChanged:
          // Modified and MetadataChanged changes can only come from supplied attribute
          // differences, so they cannot be derived here.
          throw new IllegalStateException("Cannot create a 'style change' modification instance wihtout any actual modifications!");
        case Sync:
          return null;
        default:
          break;
      }
    }
    return modifications;

  }

}
