/*
 * Collects static helpers for Android UI and XMPP glue, plus instance fields holding drawing and
 * fragment state. The statics build a phone XML element and keep one stored Ad2 value, which
 * onAdLoaded notifies once and clears. They post animation work and set backgrounds across API
 * levels, and force a Factory2 onto a LayoutInflater by reflection. They also base64-encode bytes
 * into 64-character lines, build themed dialogs, cache the status bar height, format relative
 * times and contact names, and set typefaces across a view tree. As a stanza listener, it hands
 * each packet to CallNotifier.processRosterPacket.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.AdLoadListener;
import com.elderix.intandroid.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public final class DialogBuilders implements StanzaListener, AdLoadListener {

  private DialogBuilders() {}
  
  /**
   * Children are added in the order id, name, number, call-forwarding, text-forwarding, type; the
   * first three get null values.
   */
  public static XmlElement buildPhoneElement() {
    XmlElement phone = new XmlElement("phone", null, null);
    phone.addChild(XmlElement.create("id", null));
    phone.addChild(XmlElement.create("name", null));
    phone.addChild(XmlElement.create("number", null));
    phone.addChild(XmlElement.createFlag("call-forwarding", ((Boolean) null).booleanValue()));
    phone.addChild(XmlElement.createFlag("text-forwarding", ((Boolean) null).booleanValue()));
    phone.addChild(XmlElement.create("type", Long.toString(((Integer) null ).intValue())));
    return phone;
  }

  /**
   * This field is static, so all callers share one value. storeSession returns its argument
   * unchanged.
   */
  private static Ad2 session;
  public static Ad2 storeSession(Ad2 s) {
    ((DialogBuilders) null).session = s;
    return s;
  }
  public static Ad2 getSession() {
    return ((DialogBuilders) null).session;
  }

  @SuppressWarnings("deprecation")
  public static void postOnAnimation(View view, Runnable runnable) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.postOnAnimation(runnable);
    } else {
      view.postDelayed(runnable, 16);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void setLayerType(View v, int layerType) {
    v.setLayerType(layerType, null);
  }
  
  /**
   * Looks up the private mFactory2 field only once, even when that lookup fails, and then writes
   * the factory into each inflater it is given. A failed lookup or write is only logged, and that
   * inflater's field is left unchanged.
   */
  public static void forceSetFactory2(LayoutInflater inflater, LayoutInflater.Factory2 factory) {
    if (!factory2Looked) {
      try {
        factory2Field = LayoutInflater.class.getDeclaredField("mFactory2");
        factory2Field.setAccessible(true);
      } catch (NoSuchFieldException e) {
        // Oh well... we won't use mFactory2
        Log.e("LayoutInflaterCompatHC",
            "forceSetFactory2 Could not find field 'mFactory2' on class "
                + LayoutInflater.class.getName()
                + "; inflation may have unexpected results.", e);
      }
      // This is set even after a failed lookup, so the reflection is not retried on later calls.
      factory2Looked = true;
    }

    if (factory2Field != null) {
      try {
        factory2Field.set(inflater, factory);
      } catch (IllegalAccessException ex) {
        Log.e("LayoutInflaterCompatHC",
            "forceSetFactory2 could not set the Factory2 on LayoutInflater "
                + inflater + "; inflation may have unexpected results.", ex);
      }
    }
  }
  private static Field factory2Field;
  private static boolean factory2Looked;

  /**
   * Encodes three bytes at a time into four characters, marking missing bytes with -1 and padding
   * with index 64, which is '='. Example: the single byte 77 gives indices 77>>2=19 and
   * (77&3)<<4=16, then 64 and 64, so the result is "TQ==". Empty input returns "".
   */
  public static String base64Encode(byte[] bytes) {

    String base64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // (length + 2) / 3 rounds up, so 4 input bytes make two groups and 8 output characters.
    for (int i = 0; i < (bytes.length + 2) / 3; i++) {
      short[] by = new short[3];
      short[] idx = new short[4];
      for (int j = 0; j < 3; j++) {
        if (i * 3 + j < bytes.length) {
          by[j] = (short) (bytes[i * 3 + j] & 0xFF);
        } else {
          by[j] = -1;
        }
      }
      idx[0] = (short) (by[0] >> 2);
      if (by[1] == -1) {
        idx[1] = (short) ((by[0] & 0x3) << 4);
      } else {
        idx[1] = (short) (((by[0] & 0x3) << 4) + (by[1] >> 4));
      }
      if (by[1] == -1) {
        idx[3] = 64;
        idx[2] = 64;
      } else if (by[2] == -1) {
        idx[2] = (short) ((by[1] & 0xF) << 2);
        idx[3] = 64;
      } else {
        idx[2] = (short) (((by[1] & 0xF) << 2) + (by[2] >> 6));
        idx[3] = (short) (by[2] & 0x3F);
      }

      for (int j = 0; j < 4; j++) {
        // Every index lies within 0..64, the positions of the 65-character alphabet string.
        baos.write(base64chars.charAt(idx[j]));
      }
    }
    return new String(baos.toByteArray());
  }
  
  /**
   * Each line starts with indent and holds up to 64 characters, and lines are joined by newlines.
   * The last line gets " )" when addParenthese is set. Example: 100 characters give a 64-character
   * line and a 36-character line. Empty input returns "" with no parenthesis.
   */
  public static String base64Wrapped(byte[] bytes, String indent, boolean addParenthese) {
    String base64 = base64Encode(bytes);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < base64.length(); i += 64) {
      sb.append(indent);
      // The >= test makes a final chunk of exactly 64 characters count as the last line, so it
      // gets no trailing newline.
      if (i + 64 >= base64.length()) {
        sb.append(base64.substring(i));
        if (addParenthese) {
          sb.append(" )");
        }
      } else {
        sb.append(base64.substring(i, i + 64)).append("\n");
      }
    }

    return sb.toString();
  }

  /**
   * Does nothing for a null host. Offers normal and speaker, plus bluetooth when it is available.
   * The preselected entry follows the call state: bluetooth on wins over speaker on, otherwise
   * normal is chosen.
   */
  public static void showAudioSourceDialog(Context context, SettingsHost callManager) {
    if (callManager != null) {
      CallState callState = callManager.getSettings();
      AlertDialog.Builder dialogBuilder = createDialogBuilder(context);
      dialogBuilder.setCancelable(true);
      dialogBuilder.setTitle(R.string.call_control_audio_source);
      Resources res = context.getResources();
      List<CharSequence> items = new ArrayList<CharSequence>(3);
      items.add(res.getString(R.string.audio_source_normal));
      items.add(res.getString(R.string.audio_source_speaker));
      if (callState.isBluetoothAvailable()) {
        items.add(res.getString(R.string.audio_source_bluetooth));
      }

      int which;

      if (callState.isBluetoothOn()) {
        which = 2;
      } else if (callState.isSpeakerOn()) {
        which = 1;
      } else {
        which = 0;
      }
      dialogBuilder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), which,
          new ChoiceDialogListener(callManager));
      dialogBuilder.show();
    }
  }

  @SuppressLint("NewApi")
  public static void setStatusBarPadding(View view, Resources res) {
    ViewGroup.LayoutParams params = view.getLayoutParams();
    params.height = getStatusBarHeight(res);
    view.setLayoutParams(params);
  }
  
  /**
   * Cached height in pixels; 0 means it is not known yet.
   */
  private static int statusBarHeight;

  /**
   * Tries the platform's status_bar_height dimen first, then the app's default. A positive result
   * is cached, and later calls return it without reading the Resources they are passed.
   */
  @SuppressLint("NewApi")
  public static int getStatusBarHeight(Resources res) {

    if (statusBarHeight > 0) {
      return statusBarHeight;
    }

    int rid = res.getIdentifier("status_bar_height", "dimen", "android");
    if (rid != 0) {
      int result = res.getDimensionPixelSize(rid);
      if (result > 0) {
        return statusBarHeight = result;
      }
    }

    // The fallback is stored even when it is 0, but a 0 fails the cache check above, so the lookup
    // repeats on the next call.
    return statusBarHeight = res.getDimensionPixelSize(R.dimen.default_status_bar_height);
    
  }
  
  public static AlertDialog.Builder createDialogBuilder(Context context) {
    // Wrapping the context in the app's dialog theme makes every dialog from this builder use that
    // theme.
    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.Elderix_Dialog);
    return new AlertDialog.Builder(contextThemeWrapper);
  }


  public static AlertDialog.Builder createInputDialog(Context context, int title, String cur,
      ResultHandler<String> textconfirm) {
    return createInputDialogWithFields(context, title, cur, null, textconfirm);

  }
  /**
   * When fields is non-null and non-empty, its first slot receives the EditText so the caller can
   * read the input. OK hands the field, the original text and the handler to TextConfirmListener,
   * and Cancel gets a NoOpClickListener.
   */
  public static AlertDialog.Builder createInputDialogWithFields(Context context, int title, String cur,
      EditText[] fields, ResultHandler<String> textconfirm) {
    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context,
        R.style.Elderix_Dialog);
    AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
    builder.setTitle(title);
    EditText et = new EditText(contextThemeWrapper);
    et.setText(cur);

    if (fields != null && fields.length != 0) {
      fields[0] = et;
    }
    builder.setView(et);

    builder.setPositiveButton(android.R.string.ok, new TextConfirmListener(et, cur, textconfirm));
    builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener());
    return builder;
  }

  /**
   * Times within the last minute, and any future time, give the justnow string. A day-of-year
   * difference of exactly one in either direction gives the yesterday string. Any other time uses
   * DateUtils with minute resolution and falls back to the locale date string if that throws.
   */
  public static String formatRelativeTime(Resources res, long time) {
    long c = System.currentTimeMillis();
    String val;
    if (time > (c - DateUtils.MINUTE_IN_MILLIS)) {
      val = res.getString(R.string.justnow);
    } else {
      int diffDays = Math.abs(Conversation.computeDayOfYear(time)
          - Conversation.currentDayOfYear());
      if (diffDays == 1) {
        val = res.getString(R.string.yesterday);
      } else {
        try {

          val = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
              DateUtils.MINUTE_IN_MILLIS, 262144).toString();

        } catch (Exception exception) {
          val = new Date(time).toLocaleString();
        }
      }
    }
    return val;
  }

  public static AlertDialog showListDialog(AlertDialog.Builder builder, Context context,
      List<ContactPoint> data, ResultHandler<ContactPoint> handler) {
    ListView result = new ListView(context);
    ContactInfoAdapter adapter = new ContactInfoAdapter(context, data);
    result.setAdapter(adapter);
    // The one-slot holder lets the click listener, built before show returns, see the dialog once
    // show has filled it in.
    final AlertDialog[] dialog = { null };
    result.setOnItemClickListener(new ContactPickListener(adapter, handler, dialog));
    builder.setView(result);
    dialog[0] = builder.show();
    return dialog[0];
  }

  public static AlertDialog showContactListDialog(AlertDialog.Builder builder, Context context,
      List<AccountSession> data, CountSource adapter, ResultHandler<AccountSession> handler) {
    ListView result = new ListView(context);
    CountLabelAdapter dadapter = new CountLabelAdapter(context, data, adapter);
    result.setAdapter(dadapter);
    final AlertDialog[] dialog = { null };
    result.setOnItemClickListener(new RecordPickListener(dadapter, handler, dialog));
    builder.setView(result);
    dialog[0] = builder.show();
    return dialog[0];
  }

  /**
   * With the pattern on and both names set, the display is "Last, First", for example "Lee, Ann".
   * If the contact's visible flag is false and a non-empty last name differs from the display,
   * each occurrence of the last name is bolded, giving "<b>Lee</b>, Ann". Otherwise the whole
   * display is bold.
   */
  public static Spanned formatContactName(ContactBunch contact, boolean useNamePattern) {
    String lastName = contact.attributes.getField(NameField.FIELD_LASTNAME);

    String firstName = contact.attributes.getField(NameField.FIELD_FIRSTNAME);
    String display;
    if (useNamePattern) {
      if (StringUtils.isEmpty(lastName) || StringUtils.isEmpty(firstName)) {
        display = contact.getDisplayName();
      } else {
        display = lastName + ", " + firstName;
      }
    } else {
      display = contact.getDisplayName();
    }

    if (!contact.visible && !StringUtils.isEmpty(lastName) && !StringUtils.areEqual(lastName, display)) {
      // bold lastname only
      if (display != null) {
        display = display.replace(lastName, "<b>" + lastName + "</b>");
        return Html.fromHtml(display);
      } else {
        return Html.fromHtml("<b>" + display + "</b>");
      }
    }

    return Html.fromHtml("<b>" + display + "</b>");
  }
  
  @Override
  public final void handle(XmlElement p) {
    CallNotifier.processRosterPacket(p);
  }
  
  /**
   * Styles only the children of view, never view itself. An excluded id skips that child's whole
   * subtree, because recursion runs only for children that are not excluded.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public static void applyTypeface(Context context, View view, int[] exclusions) {
    if (view == null) {
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) view;
      int count = g.getChildCount();
      for (int i = 0; i < count; i++) {
        View child = g.getChildAt(i);
        boolean in = false;
        if (exclusions != null) {
          for (int e : exclusions) {
            if (child.getId() == e) {
              in = true;
              break;
            }
          }
        }
        if (!in) {
          if (child instanceof EditText) {
            EditText t = (EditText) child;
            t.setTypeface(AppFont.regular.getTypeface(context));
            // Color 0 is fully transparent, which replaces the edit field's background.
            t.setBackgroundColor(0);
          } else {
            // CompoundButton is tested before Button, and Button before TextView, because each
            // extends the next. Reordering the tests would give these views the wrong typeface.
            if (child instanceof CompoundButton) {
              ((CompoundButton) child).setTypeface(AppFont.regular.getTypeface(context));
            } else if (child instanceof Button) {
              ((Button) child).setTypeface(AppFont.ubuntuRegular.getTypeface(context));
            } else if (child instanceof TextView) {
              ((TextView) child).setTypeface(AppFont.regular.getTypeface(context));
            }
          }
          if ((child instanceof ViewGroup)) {
            applyTypeface(context, child, exclusions);
          }
        }
      }
    }
  }
  
  public static void setBackground(View view, Drawable drawable) {
    // setBackground exists only from Jelly Bean; older versions use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackground(drawable);
    } else {
      view.setBackgroundDrawable(drawable);
    }
  }
  
  /**
   * The stored ad is told once that its banner loaded and then cleared, so later ad loads do not
   * notify it again.
   */
  @Override
  public final void onAdLoaded(MoPubView view) {
    if (session != null) {
      
      session.notifyLoaded(true);
      session = null;
    }
  }
  
  public Paint strokePaint;
  public Paint fillPaint;
  public Path path;
  public RectF bounds;
  public float angle;
  public int color;
  public int radius;
  public Paint shadowPaint;
  public float offsetX;
  public float offsetY;
  public boolean highlighted;

  public final void setOffsetX(float offsetX) {
    this.offsetX = offsetX;
    Drawable.Callback callback = null;
    if (callback != null) {
      callback.invalidateDrawable(null);
    }
  }
  
  public final void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
    Drawable.Callback callback = null;
    if (callback != null) {
      callback.invalidateDrawable(null);
    }
  }
  
  public final void setHighlighted(boolean highlighted) {
    // Only a changed value is stored; passing the current value does nothing.
    if (this.highlighted != highlighted) {
      
      
      this.highlighted = highlighted;
      Drawable.Callback callback = null;
      if (callback != null) {
        callback.invalidateDrawable(null);
      }
  }
  }

  public final void reset() {
    Drawable.Callback callback = null;
    if (callback != null) {
      callback.invalidateDrawable(null);
    }
    // Returns both offsets to 0 through their setters.
    setOffsetX(0);
    setOffsetY(0);
  }
  public String tag;
  public Fragment fragment;
  public android.support.v4.app.Fragment supportFragment;
  public Bundle arguments;
  public Class<?> type;
}
