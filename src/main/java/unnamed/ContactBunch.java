/*
 * Holds a list of child Contacts and derives from them merged name fields, a display name, group,
 * favorite flag, presence status and a cached list of contact points. Children enter through the
 * constructor or replaceChild, both via addChild, and leave through removeChild or
 * removeChildContaining. Each such change drops the contact-point cache so that
 * collectContactPoints rebuilds it on the next read, and tries to restore the active point by
 * matching the old one. Status is recomputed from the highest-priority ContactRequest child
 * whenever such a child fires a watched event. Most lookups walk children through forEachChild
 * with a ChildVisitor that can end the walk early, and state changes go out through fireEvent.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups several child Contact entries shown as one contact; merges their name fields, contact points
 * and presence, and republishes changes as events to its own listeners.
 */
public class ContactBunch extends BaseEntity<ContactBunch>
        implements BunchListener, Identifiable
{
    static final Logger log = LoggerFactory.getLogger (ContactBunch.class);
   private final ArrayList<Contact> children = new ArrayList<Contact>();
   protected String displayName;
   /**
    * Shared by all bunches: each new instance takes the next value as its uniqueId, starting at 0.
    */
   private static final AtomicInteger idCounter = new AtomicInteger();

   private String group;
   private String avatarHash;
   /**
    * Decimal string of uniqueId, built lazily by getIdString and used by equals.
    */
   private String cachedId;
   private boolean favorite;

   /**
    * Declared volatile so that a read on another thread sees the latest write.
    */
   private volatile boolean checked;
   /**
    * Presence mode of the highest-priority ContactRequest child, set by updateStatus; null until
    * such a child has been added.
    */
   private PresenceMode status;
   /**
    * Only ever switched from false to true, in updateStatus; canOfferLinkedAlternative returns it
    * directly when isNewTktnAccount is false.
    */
   private boolean everSeen;
   private String statusMessage;
   public ContactName attributes = new ContactName(); // rw
   /**
    * Set when the first NumberContact is added; after that, other kinds of children no longer fill
    * empty name fields.
    */
   private boolean hasNamedChild; //true if we found at least one named child
   public boolean visible;
   /**
    * May be null; getActiveContactPoint and getActiveContactPointFor then pick one lazily.
    */
   private ContactPoint activeContactPoint;
   private long uniqueId = idCounter.getAndIncrement();
   /**
    * Cache of every child's points in child order; null means stale, and each change to the
    * children or their guids resets it.
    */
   private List<ContactPoint> contactPoints;

   public final boolean isChecked ()
   {
      return checked;
   }

   /**
    * Fires checked-changed only on an actual change; a listener failure is logged and not
    * rethrown.
    */
   public final void setChecked (boolean checked)
   {
      if (this.checked != checked)
      {
         this.checked = checked;
         try
         {
            fireEvent ("checked-changed", null);
         } catch (IOException e)
         {
            log.error ("Failed to notify of checked changed for {}", displayName, e);
         }
      }
   }

   public ContactBunch ()
   {
   }

   public ContactBunch (Contact child)
   {
      addChild (child);
   }

   /**
    * Falls back to the display name, which may itself be null, when no first-name field is set.
    */
   public final String getFirstName ()
   {
      String ret = attributes.getField (NameField.FIELD_FIRSTNAME);
      if (ret == null)
         return getDisplayName ();
      else
         return ret;
   }

   public final String getLastName ()
   {
      String ret = attributes.getField (NameField.FIELD_LASTNAME);
      if (ret == null)
         return getDisplayName ();
      else
         return ret;
   }

   /**
    * Fires fav-changed on every call, even when the value is unchanged.
    */
   private void setFavorite (boolean favorite)
   {
      this.favorite = favorite;
      try
      {
         fireEvent ("fav-changed", null);
      } catch (IOException e)
      {
         log.error ("faile to notify of favorites change" + e);
      }
   }

   /**
    * Pushes the flag down to every child first, then sets it on the bunch, which notifies
    * listeners.
    */
   public final void propagateFavorite (final boolean favorite)
   {
      forEachChild (Contact.class, new ChildVisitor<Contact> ()
      {
         @Override
         public final VisitResult apply (Contact child)
         {
            child.setFavorite (favorite);
            return VisitResult.CONTINUE;
         }
      });
      setFavorite (favorite);
   }

   public final boolean isFavorite ()
   {
      return favorite;
   }

   /**
    * For accounts where isNewTktnAccount is false the answer is just everSeen. Otherwise a first
    * pass looks for a qualifying app number, and a second pass either finds a child that already
    * has a guid or links numbers that DidCache maps to a linked id. The second pass counts only
    * while the server setting allows linked alternatives.
    */
   public final boolean canOfferLinkedAlternative ()
   {
      if(!AppSettings.instance.isNewTktnAccount ())
         return everSeen;

      // One-element array so that the anonymous visitors can write the result.
      final boolean[] ret = {false};
      // First pass: stops at the first app number that qualifies.
      forEachChild(NumberContact.class, new ChildVisitor<NumberContact>()
      {
         @Override
         public final VisitResult apply (NumberContact ud)
         {
            for (PhoneNumber number : ud.getNumbers ())
            {
               if (DidCache.INSTANCE.isApp (number))
               {
                  // An app number counts at once unless it is a GuidAddress while the remote
                  // setting is off.
                  if (ServerConfig.INSTANCE.shouldOfferLinkedAlternative ()||
                      !(number instanceof GuidAddress))
                  {
                     ret[0] = true;
                     return VisitResult.STOP;
                  }
               }
            }
            return VisitResult.CONTINUE;
         }
      }
      );

      if (!ret[0])
      {
         // Second pass: a child that already has a guid ends the search; otherwise numbers with a
         // linked id get linked, which stops at the first GuidAddress of that child.
         forEachChild (NumberContact.class, new ChildVisitor ()
         {
            @Override
            public final VisitResult apply (Object child)
            {
               NumberContact nc = (NumberContact) child;
               if(nc.getGuid() == null)
               {
                  for(PhoneNumber number : nc.getNumbers())
                  {
                     if(number instanceof GuidAddress)
                        break;
                     String id = DidCache.INSTANCE.getLinkedId(number);
                     if (id != null)
                     {
                        // linkAccount resets contactPoints while this walk over the children is
                        // still running.
                        linkAccount (number.getRawNumber(), id);
                        ret[0] = true;
                     }
                  }
               }
               else
               {
                  ret[0] = true;
                  return VisitResult.STOP;
               }
               return VisitResult.CONTINUE;
            }
         }
         );

         // Even when linking succeeded, the answer stays false without the server setting.
         if(!ServerConfig.INSTANCE.shouldOfferLinkedAlternative ())
            ret[0] = false;
      }

      return ret[0];
   }

   /**
    * Runs a DidCache isApp call with the extra true argument for every number of every
    * NumberContact child; the return values are discarded.
    */
   public final void linkAllAccounts ()
   {
      forEachChild(NumberContact.class, new ChildVisitor<NumberContact>()
      {
         @Override
         public final VisitResult apply (NumberContact ud)
         {
            for (PhoneNumber number : ud.getNumbers ())
               DidCache.INSTANCE.isApp(number, true);
            return VisitResult.CONTINUE;
         }
      }
      );
   }

   /**
    * Acts only for accounts where isNewTktnAccount is true: it registers listener in DidCache
    * under each number's raw string and starts an isApp lookup for it. Returns true when at least
    * one number was registered; otherwise, and for other accounts, it returns false.
    */
   public final boolean registerListener(final BunchListener<DidCache> listener)
   {
      boolean ret = false;
      if(AppSettings.instance.isNewTktnAccount())
      {
         final boolean[] ret1 = {false};
         forEachChild(NumberContact.class, new ChildVisitor<NumberContact>()
         {
            @Override
            public final VisitResult apply (NumberContact ud)
            {
               for (PhoneNumber number : ud.getNumbers ())
               {
                  DidCache.INSTANCE.addListener(number.getRawNumber(), listener);
                  DidCache.INSTANCE.isApp(number);
                  ret1[0] = true;
               }
               return VisitResult.CONTINUE;
            }
         }
         );
         ret = ret1[0];
      }

      return ret;
   }

   public final PresenceMode getStatus ()
   {
      return status;
   }

   /**
    * Visits children in list order, passing only those whose class is c or a subclass of it; the
    * walk ends early on STOP. The size is re-read on each step, so a child appended during the
    * walk is visited too. The cast to T is unchecked but follows from the isAssignableFrom test.
    */
   public <T> void forEachChild (Class<T> c, ChildVisitor<T> visitor)
   {
      for (int i = 0; i < children.size (); i++)
      {
         Contact t = children.get (i);
         if (c.isAssignableFrom (t.getClass ()) &&
               visitor.apply ((T) t) == VisitResult.STOP)
            break;
      }
   }

   public final boolean hasNoChildren ()
   {
      return children.size () == 0;
   }

   /**
    * Null, or a child that is not in the list, changes nothing. On removal the point cache is
    * dropped and any active point is cleared, then replaced by an equivalent point from the
    * remaining children, or left null. No kpint-changed event is fired, and the status listeners
    * stay attached to the removed child.
    */
   public final void removeChild (Contact bunchChild)
   {
      if (bunchChild == null)
         return;

      if (children.remove (bunchChild))
      {
         contactPoints = null; //nullify to recollect when someone asks

         if (activeContactPoint != null)
         {
            ContactPoint active = activeContactPoint;
            activeContactPoint = null;
            selectMatchingContactPoint (active);
         }
      }
   }

   /**
    * Removes only the first NumberContact whose numbers contain the given number. The loop breaks
    * right after the removal, which also keeps the for-each iterator from being advanced over the
    * changed list, which would throw ConcurrentModificationException.
    */
   public final void removeChildContaining(PhoneNumber number)
   {
      if(number == null)
         return;

      for(Contact child : children)
      {
         if(child instanceof NumberContact)
         {
            NumberContact nc = (NumberContact)child;
            if(nc.getNumbers ().contains(number))
            {
               if (children.remove(nc))
               {
                  // Saved before clearing so that an equivalent point can be re-selected; a null
                  // saved point makes that call return at once.
                  ContactPoint active = activeContactPoint;
                  contactPoints = null; //nullify to recollect when someone asks
                  activeContactPoint = null;
                  selectMatchingContactPoint(active);
               }
               break;
            }
         }
      }
   }

   /**
    * Removes a child equal to the given one that has the same presence, if there is one, then
    * always adds the given child and re-selects the point that matches the previously active one.
    */
   public final void replaceChild (Contact child)
   {
      // Saved first because removing the old child clears the field.
      ContactPoint activePoint = activeContactPoint;

      ChildFinder finder = new ChildFinder (child);
      forEachChild (Contact.class, finder);

      if(finder.found != null) {
         children.remove (finder.found);
         contactPoints = null; //nullify to recollect when someone asks
         if (activeContactPoint != null)
            activeContactPoint = null;
      }

      addChild (child);

      selectMatchingContactPoint (activePoint);
   }

   /**
    * Does nothing when there was no previous point or a point is already active; otherwise it
    * rebuilds the cache and takes the first point that is sameAs the old one. Example: the old
    * point was a phone point of a replaced child, and the new child has the same number, so the
    * new child's point becomes active; with no match the field stays null.
    */
   private void selectMatchingContactPoint (ContactPoint activePoint)
   {
      if (activePoint == null || activeContactPoint != null || activeContactPoint == activePoint)
         return;

      collectContactPoints ();
      for (ContactPoint point : contactPoints)
         if (point.sameAs (activePoint))
         {
            activeContactPoint = point;
            return;
         }
   }

   /**
    * Takes the name from the child when none is set yet, and always from a NumberContact or
    * TktnContact, so those kinds override names taken from other kinds. Whenever it applies, both
    * name-changed and group-changed fire, even if the values are unchanged; each is tried on its
    * own so that one failure does not skip the other.
    */
   private void updateNameFrom (Contact bunchChild)
   {
      if(displayName == null ||
            bunchChild instanceof NumberContact ||
            bunchChild instanceof TktnContact
            )
      {
         displayName = bunchChild.getName ();

         // The group is taken from the child's status.
         group = bunchChild.getStatus ();
         try
         {
            fireEvent ("name-changed", null);
         } catch(IOException e)
         {
            log.warn ("ContactBunuch failed to notify of name change:", e);
         }

         try
         {
            fireEvent ("group-changed", null);
         } catch(IOException e)
         {
            log.warn ("ContactBunuch failed to notify of group change:", e);
         }
      }
   }

   /**
    * Merges the child's name fields into attributes. A NumberContact overwrites every field it
    * carries, null values included. Other children, only until the first NumberContact has been
    * added, fill fields that are still empty with non-empty values. Example: with first name Ann
    * from a non-number child, another non-number child with Anna leaves Ann, while a NumberContact
    * with Anna replaces it.
    */
   private void addChild (Contact child)
   {
      children.add (child);
      if(child instanceof NumberContact)
      {
         ContactName name = attributes;
         for (Map.Entry<NameField, String> entry : child.nameFields.fields.entrySet ())
            name.fields.put (entry.getKey (), entry.getValue ());
      }
      else if(!hasNamedChild)
      {
         // only fill in fields that are still empty
         ContactName name = attributes;
         for (Map.Entry<NameField, String> entry : child.nameFields.fields.entrySet ())
         {
            String value = entry.getValue ();
            if (value == null || value.length () == 0)
               continue;
            String existing = name.fields.get (entry.getKey ());
            if (existing == null || existing.length () == 0)
               name.fields.put (entry.getKey (), value);
         }
      }

      updateNameFrom (child);

      contactPoints = null; //nullify to recollect when someone asks

      // Favorite is only switched on here; a non-favorite child never clears the bunch's flag.
      if(child.isFavorite ())
         setFavorite (true);

      // Only ContactRequest children are observed, and onEvent recomputes status for them;
      // removeStatusListeners undoes these three registrations.
      if (child instanceof ContactRequest)
      {
         child.addListener ("status-change", this);
         child.addListener ("message-status-change", this);
         child.addListener ("ever-seen-change", this);
      }
      // Recomputes at once so that the new child's presence counts immediately.
      updateStatus ();

      if(child instanceof NumberContact)
         hasNamedChild = true;
   }

   /**
    * Detaches the bunch from the three events of every ContactRequest child; the children
    * themselves stay in the list.
    */
   public final void removeStatusListeners ()
   {
      for (Contact child : children)
         if (child instanceof ContactRequest)
         {
            child.removeListener ("status-change", this);
            child.removeListener ("message-status-change", this);
            child.removeListener ("ever-seen-change", this);
         }
   }

   /**
    * Built once: uniqueId is never reassigned after construction, so the cached string stays
    * valid.
    */
   public String getIdString()
   {
      if(cachedId == null)
         cachedId = String.valueOf (uniqueId);
      return cachedId;
   }

   /**
    * Does nothing if the new name is null or equals the current display name. Otherwise it unlinks
    * the bunch from ContactManager, renames every child through RenameVisitor, takes the display
    * name from the child the visitor picked, and links the bunch again.
    */
   public final void renameAll (Context context, NumberContact udev)
   {
      String newName = udev.getName ();
      if (newName == null || StringUtils.areEqual (newName, displayName))
         return;

      ContactManager.INSTANCE.unlinkContact(this);

      RenameVisitor visitor = new RenameVisitor (newName, context, udev);
      forEachChild (Contact.class, visitor);

      updateNameFrom (visitor.result);

      ContactManager.INSTANCE.linkContact(this);
   }

   /**
    * Returns the first child in list order whose class is clazz or a subclass of it, or null.
    */
   public final <T> Contact findChild(Class<T> clazz)
   {
      if(children.size () > 0)
         for(Contact child: children)
            if(clazz.isAssignableFrom (child.getClass ()))
               return child;
      return null;
   }

   public String getDisplayName ()
   {
      return displayName;
   }

   public final String getGroup ()
   {
      return group;
   }

   /**
    * For Any, returns the cache list itself, not a copy. For any other action, the points that fit
    * the action go into a TreeSet, and leading GUID points are then trimmed. The result is a new
    * list.
    */
   public List<ContactPoint> getContactPoints (ContactAction action)
   {
      List<ContactPoint> ret = collectContactPoints ();
      if(action != ContactAction.Any)
      {
         // Ordered by ContactPoint's natural ordering; points that compare equal collapse into
         // one.
         TreeSet<ContactPoint> contactSet = new TreeSet<ContactPoint> ();
         for(ContactPoint point : ret)
         {
            boolean matches = false;
            ContactPointType t = point.getType ();
            switch(action)
            {
               case Any:
                  matches = true;
                  break;
               case Call:
                  matches = t != ContactPointType.Email;
                  break;
               case Email:
                  matches = t == ContactPointType.Email ||
                            t == ContactPointType.Jid;
                  break;
               case Location:
               case Chat:
                  matches = t == ContactPointType.Jid ||
                            t == ContactPointType.Facebook ||
                            t == ContactPointType.Phone ||
                            t == ContactPointType.GUID;
                  break;
               case Invite:
                  matches = t == ContactPointType.Jid ||
                            t == ContactPointType.Facebook ||
                            t == ContactPointType.Phone||
                            t == ContactPointType.Email;
                  // For Invite, a Phone point also needs a valid number.
                  if(t == ContactPointType.Phone)
                     matches = point.getPhoneNumber ().isValid ();
                  break;
               case SMS:
                  matches = t == ContactPointType.Phone || t == ContactPointType.GUID;
                  break;

               case GTalkSMS:
                  // Decided only by the host of the normalized value, whatever the point's type.
                  matches = ActivityThemer.isSmsTalkHost(point.getNormalizedValue ());
                  break;
            }

            if(matches)
               contactSet.add (point);
         }

         if (contactSet.isEmpty ())
            ret = new ArrayList<> ();
         else
         {
            boolean hasApp = false;
            for(ContactPoint point : contactSet)
               if(point.getType () == ContactPointType.Phone)
               {
                  PhoneNumber number = (PhoneNumber) point.getValue ();
                  if(DidCache.INSTANCE.isApp (number))
                  {
                     hasApp = true;
                  }
               }

            // If no Phone point is an app number and the server setting is on, the first point in
            // order is kept. GUID points at the front of what remains are then removed up to the
            // first non-GUID point. Example: for the order GUID, GUID, Phone with no app phone and
            // the setting on, the result is GUID, Phone; with the setting off, only Phone remains.
            Iterator<ContactPoint> iterator = contactSet.iterator();
            if(!hasApp && ServerConfig.INSTANCE.shouldOfferLinkedAlternative ())
               iterator.next();

            while(iterator.hasNext())
            {
               if (iterator.next().getType() == ContactPointType.GUID)
                  iterator.remove();
               else
                  break;
            }
            ret = new ArrayList<>(contactSet);
         }
      }

      return ret;
   }

   /**
    * Unlike getContactPoints with Any, this returns a new sorted list in which points that compare
    * equal appear once.
    */
   public final List<ContactPoint> getContactPointsOfType (ContactPointType type)
   {
      List<ContactPoint> ret = collectContactPoints ();
      TreeSet<ContactPoint> contactSet = new TreeSet<ContactPoint> ();
      for(ContactPoint point : ret)
         if(point.getType() == type)
            contactSet.add (point);
      return new ArrayList<> (contactSet);
   }

   /**
    * Returns the cache when one is present; otherwise it concatenates every child's points in
    * child order and stores the result. An empty result is stored as the immutable empty list, so
    * adding to what this returns fails in that case.
    */
   private List<ContactPoint> collectContactPoints ()
   {
      if(contactPoints != null)
         return contactPoints;

      if (children.isEmpty())
         log.error("empty contact");

      List<ContactPoint> ret = new ArrayList<> (2);
      for (Contact child : children)
         ret.addAll(child.getContactPoints());

      if(ret.isEmpty ())
      {
         log.info("no contact points in contact!");
         ret = Collections.emptyList();
         contactPoints = ret;
      }
      else
      {
         contactPoints = ret;
      }

      return ret;
   }

   /**
    * Non-phone addresses are matched only against Jid and Facebook points. With selectedAccount
    * given, a point whose connection is missing or logged in under another username, ignoring
    * case, only becomes the fallback, and a later such point replaces an earlier one. The first
    * point on the selected account wins; if neither kind exists, the active point is left
    * unchanged. Phone addresses are normalized and handed to selectByAddress.
    */
   public final void selectContactPoint (String number, String selectedAccount)
   {
      if (number == null)
         return;

      if (!MessageUtils.isPhoneAddress(number))
      {
         // Fills the cache first, because the loop reads the field directly.
         if (contactPoints == null)
            collectContactPoints ();

         ContactPoint firstPoint = null;
         // a match on another account is used only if no match on the selected account exists
         ContactPoint fallback = null;
         for (ContactPoint point : contactPoints)
         {
            switch (point.getType ())
            {
               default:
                  break;
               case Jid:
               case Facebook:
                  if (point.matches (number))
                  {
                     if (selectedAccount != null)
                     {
                        XmppConnection xmppConnection = point.getContact().presence.getConnection();
                        if (xmppConnection == null || !xmppConnection.getConfig().username.equalsIgnoreCase(selectedAccount))
                        {
                           fallback = point;
                           // Skips the break check below so that the search goes on for a point on
                           // the selected account.
                           continue;
                        }
                     }
                     firstPoint = point;
                  }
                  break;
            }
            if(firstPoint != null)
               break;
         }
         setActiveContactPoint(firstPoint != null ? firstPoint : fallback);
      }
      else
         selectByAddress (new PhoneNumber2 (MessageUtils.normalizeNumber(number), (String) null));
   }

   /**
    * Activates the first Phone or GUID point whose number equals the given one; with no match the
    * active point stays as it was.
    */
   public final void selectByAddress (PhoneNumber number)
   {
      if(number == null)
         return;

      if (contactPoints == null)
         collectContactPoints();

      for (ContactPoint point : contactPoints)
         if ((point.getType () == ContactPointType.Phone ||
               point.getType () == ContactPointType.GUID) &&
               point.getPhoneNumber ().equals(number))
         {
            setActiveContactPoint(point);
            break;
         }
   }

   public static void noOp ()
   {
   }

   /**
    * Null, or the point that is already active, is ignored. The lazy picks in the getters and the
    * restore after a removal set the field directly and fire no event.
    */
   public void setActiveContactPoint (ContactPoint hint)
   {
      if(hint == null || activeContactPoint == hint)
         return;

      activeContactPoint = hint;
      try
      {
         fireEvent ("kpint-changed", null);
      } catch (IOException e)
      {
         log.error ("Failed to notify about active contact point change", e);
      }
   }

   /**
    * When no point is active, it stores the first point of the cache, in child order, without
    * firing an event; it returns null if the bunch has no points.
    */
   public ContactPoint getActiveContactPoint ()
   {
      if (activeContactPoint == null)
      {
         List<ContactPoint> contactPoints = getContactPoints (ContactAction.Any);
         if (contactPoints.isEmpty ())
         {
            log.warn ("no contact points to return");
            return null;
         }
         activeContactPoint = contactPoints.get (0);
      }

      return activeContactPoint;
   }

   /**
    * If the active point does not support the action, it switches to the first point from
    * getContactPoints for that action, which is in TreeSet order after GUID trimming. If none
    * fits, it returns null and leaves the unsupported point active.
    */
   public final ContactPoint getActiveContactPointFor (ContactAction action)
   {
      if (activeContactPoint == null || !activeContactPoint.supports (action))
      {
         List<ContactPoint> contactPoints = getContactPoints (action);
         if (contactPoints.isEmpty ())
         {
            log.warn ("no contact points to return");
            return null;
         }
         activeContactPoint = contactPoints.get (0);
      }

      return activeContactPoint;
   }

   /**
    * Returns null when nothing matches; with several matches it logs a warning and takes the first
    * in cache order.
    */
   public final ContactPoint getFirstContactPoint (String addr, String accountName)
   {
      ContactPoint ret = null;
      List<ContactPoint> numbers = findContactPoints (addr, accountName);
      if(numbers != null && !numbers.isEmpty ())
      {
         if(numbers.size () > 1)
            log.warn ("returning the first of {} contact points for {}/{}",
                  new Object[] {numbers.size (), addr, accountName});
         ret = numbers.get (0);
      }
      return ret;
   }

   /**
    * Values match when they are equal, or when both are phone addresses that PhoneNumber2 parses
    * to equal numbers. Without an account host, and for Phone or GUID points, any value match
    * counts. For other types a bare-JID query also counts; otherwise the point's connection
    * username must equal the host, ignoring case. Returns null only for a null query.
    */
   public final List<ContactPoint> findContactPoints (String normalizedValue, String accountName)
   {
      if(normalizedValue == null)
         return null;

      List<ContactPoint> contactPoints = getContactPoints (ContactAction.Any);
      // When this is null, every value match is accepted.
      String resource = ActivityThemer.getLowerCaseHost(accountName);

      List<ContactPoint> ret = new ArrayList<ContactPoint> ();
      for (ContactPoint contactPoint : contactPoints)
      {
         String value = contactPoint.getNormalizedValue ();
         if(value == null)
            continue;

         boolean equals = value.equals (normalizedValue);
         if (!equals)
            if (MessageUtils.isPhoneAddress(value) && MessageUtils.isPhoneAddress(normalizedValue))
            {
               PhoneNumber2 a = PhoneNumber2.fromRaw (value);
               PhoneNumber2 b = PhoneNumber2.fromRaw (normalizedValue);
               if (a != null && b != null && a.equals (b))
                  equals = true;
            }

         if(!equals)
            continue;

         if (resource == null ||
               contactPoint.getType() == ContactPointType.Phone ||
               contactPoint.getType() == ContactPointType.GUID)
         {
            ret.add (contactPoint);
            continue;
         }

         if(equals && MessageUtils.isBareJid(normalizedValue))
         {
            ret.add (contactPoint);
            continue;
         }

         XmppConnection xmppConnection = contactPoint.getContact().presence.getConnection();
         if (xmppConnection != null && xmppConnection.getConfig() != null &&
             xmppConnection.getConfig().username.equalsIgnoreCase(resource))
            ret.add (contactPoint);
      }
      return ret;
   }

   /**
    * A Phone or GUID point with an equal number is returned at once. A Jid point on the SMS talk
    * host whose embedded number is equal is only remembered, and the last such Jid is returned if
    * no Phone or GUID point matches.
    */
   public final ContactPoint findContactPointByAddress (PhoneNumber phoneNumber)
   {
      if(phoneNumber == null)
         return null;

      ContactPoint ret = null;
      for(ContactPoint point : getContactPoints (ContactAction.Any))
      {
         switch(point.getType ())
         {
            default:
               break;
            case Jid:
            {
               if(ActivityThemer.isSmsTalkHost(point.getNormalizedValue ()) &&
                       phoneNumber.equals(new PhoneNumber2(MessageUtils.extractNumber(point.getNormalizedValue ()))))
               {
                  ret = point;
               }
               break;
            }
            case GUID:
            case Phone:
            {
               PhoneNumber number = point.getPhoneNumber();
               if (number.equals(phoneNumber))
                  return point;
               break;
            }
         }
      }
      return ret;
   }

   /**
    * Nominates the ContactRequest child with the highest status priority, and on a tie the earlier
    * child stays: priorities 3, 5, 5 pick the second child. Status, status message and avatar hash
    * are copied from the nominee, each firing its own event only when it changed. With no
    * ContactRequest child, all of these fields are left as they were.
    */
   private void updateStatus ()
   {
      ContactRequest nominee = null;
      for(Contact child : children)
         if (child != null && child instanceof ContactRequest)
         {
            ContactRequest candidate = (ContactRequest) child;
            if(nominee == null)
               nominee = candidate;
            else
            {
               int candidatePriority = candidate.getStatus2().priority;
               int nomineePriority = nominee.getStatus2().priority;
               if(candidatePriority > nomineePriority)
                  nominee = candidate;
            }
         }

      if(nominee != null)
      {
         PresenceMode m = nominee.getStatus2 ();
         if(m != status)
         {
            status = m;
            try {
               fireEvent ("status-changed", null);
            } catch(IOException e) {
               log.info("error notifying bunch status change ", e);
            }
         }

         String newStatusMessage = nominee.getStatusMessage();
         if(!StringUtils.areEqual (newStatusMessage, statusMessage))
         {
            statusMessage = newStatusMessage;
            try
            {
               fireEvent ("message-status-changed", null);
            } catch (IOException e)
            {
               log.info("error notifying bunch status message change ", e);
            }
         }

         String newAvatarHash = nominee.getAvatarHash ();
         if (!StringUtils.areEqual (newAvatarHash, avatarHash))
         {
            avatarHash = newAvatarHash;
            try
            {
               fireEvent ("avatar-hash-change", null);
            } catch (IOException e)
            {
               log.info ("ContactBunch failed to notify about avatar hash change", e);
            }
         }

         // Once any ContactRequest child reports an ever-seen phone the flag is set, and it is
         // never cleared.
         if(!everSeen)
         {
            boolean found = false;
            for(Contact child : children)
            {
               if (child != null && child instanceof ContactRequest)
               {
                  ContactRequest candidate = (ContactRequest) child;
                  if(candidate.isEverSeenPhone())
                  {
                     found = true;
                     break;
                  }
               }
            }

            if(found)
            {
               everSeen = true;
               try {
                  fireEvent ("ever=seen-changed", null);
               } catch(IOException e) {
                  log.info("error notifying bunch ever seen phone change ", e);
               }
            }
         }
      }
   }

   /**
    * Registered in addChild for three properties; any of them triggers a full recomputation,
    * whatever the property name.
    */
   @Override
   public final void onEvent (String propertyName, ConnectionEvent child)
   {
      updateStatus();
   }

   @Override
   public final long getUniqueId ()
   {
      return uniqueId;
   }

   /**
    * Joins the first and last name fields, last name first when reverse is true, and a missing
    * part counts as empty. Example: Ann and Lee give AnnLee, or LeeAnn reversed, and only Lee
    * gives Lee. With neither field set it uses the display-name field, then "z".
    */
   public String getOrderedName(boolean reverse)
   {
      String ret;
      ContactName name = attributes;
      String a = name.fields.get (NameField.FIELD_FIRSTNAME);
      String b = name.fields.get (NameField.FIELD_LASTNAME);
      if (a == null && b == null)
      {
         b = name.fields.get (NameField.FIELD_DISPLAYNAME);
         if (b != null)
            ret = b;
         else
            ret = "z";
      }
      else
      {
         if (a == null)
            a = "";
         if (b == null)
            b = "";
         if (reverse)
            ret = b + a;
         else
            ret = a + b;
      }
      return ret;
   }

   /**
    * Compares the id strings built from uniqueId; distinct instances draw distinct counter values.
    */
   @Override
   public boolean equals(Object o)
   {
      if(this == o)
         return true;

      return o != null && o instanceof ContactBunch &&
            getIdString ().equals (((ContactBunch)o).getIdString ());
   }

   @Override
   public String toString()
   {
      return "<Contact Bunch> " + getDisplayName();
   }

   /**
    * Sets intUserid as the guid, with the bunch passed along, on every NumberContact child that
    * has a number whose raw string equals phoneNumber. It then drops the cache so that the next
    * read rebuilds the points from the updated children.
    */
   public final void linkAccount(final String phoneNumber, final String intUserid)
   {
      forEachChild (NumberContact.class, new ChildVisitor ()
      {
         @Override
         public final VisitResult apply (Object o)
         {
            NumberContact udev = (NumberContact)o;
            for(PhoneNumber number : udev.getNumbers())
            {
               if(StringUtils.areEqual(phoneNumber, number.getRawNumber ()))
                  udev.setGuid (intUserid, ContactBunch.this);
            }
            return VisitResult.CONTINUE;
         }
      }
      );
      contactPoints = null;
   }
}
