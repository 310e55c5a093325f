/*
 * Shows a screen suggesting up to seven more contacts to invite. It leaves out the contact named
 * by the "id" extra and any contact whose canOfferLinkedAlternative is true. onCreate ranks
 * call-history summaries with one of two scoring comparators and fills the remaining slots from
 * the full contact list. It then hands the rows to a ContactListAdapter; tapping a row starts an
 * invite through ContactActions, and the done button finishes the activity.
 */
package com.elderix.intandroid.contactactions;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ActivityThemer;
import unnamed.AppSettings;
import unnamed.CallHistory;
import unnamed.ContactAction;
import unnamed.ContactActions;
import unnamed.ContactBunch;
import unnamed.ContactListAdapter;
import unnamed.ContactManager;
import unnamed.ContactPoint;
import unnamed.ContactUnreadSummary;
import unnamed.Filter;
import unnamed.FilteredArrayCollection;
import unnamed.PhoneNumber;
import unnamed.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteMore extends ElderixActivity implements AdapterView.OnItemClickListener {
	private static final Logger log = LoggerFactory.getLogger(InviteMore.class);
	private ContactListAdapter adapter;
	/**
	 * Stays null when the "id" extra is missing or empty; the header then reads "a person".
	 */
	ContactBunch previousContact = null;
	/**
	 * Rows shown in the list; filled once in onCreate and handed to the adapter.
	 */
	private final FilteredArrayCollection<ContactBunch> contacts = new FilteredArrayCollection<ContactBunch>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_more);
		ActivityThemer.lockOrientation(this);
		String cid = getIntent().getStringExtra("id");
		if (!StringUtils.isEmpty(cid)) {
			previousContact = ContactManager.INSTANCE.findContactById(cid);
		}
		log.info("Starting invite more with previously invited contact {}", previousContact);
		TextView header = (TextView) this.findViewById(R.id.invite_more_header);
		// Replaces the literal {name} token in the header text that the layout supplies.
		header.setText(header.getText().toString().replace("{name}", previousContact != null ? previousContact.getDisplayName() : "a person"));
		final Button skip = (Button) this.findViewById(R.id.done_button);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				InviteMore.this.finish();
			}
		});
		// Used twice, first by CallHistory to choose which contacts get summaries and again in the
		// fill loop, so both sources exclude the same contacts; the previous contact is excluded
		// by reference, not by id.
		Filter filter = new Filter() {
			@Override
			public boolean accept(Object item) {
				ContactBunch bunch = (ContactBunch) item;
				return bunch != previousContact && !bunch.canOfferLinkedAlternative();
			}
		};
		Map<String, ContactUnreadSummary> scores = CallHistory.INSTANCE.summarizeByContact(filter);
		Set<String> firstPart = new HashSet<String>();
		// When isCountryUs is true the label-weighted scoreSorter ranks history, otherwise
		// baseSorter does.
		boolean isClient = AppSettings.instance.isCountryUs();
		// When scores is null nothing is added, not even fill-in contacts, so the list stays
		// empty.
		if (scores != null) {
			List<ContactUnreadSummary> ordered = new ArrayList<ContactUnreadSummary>();
			ordered.addAll(scores.values());
			// Both comparators sort descending, so the highest-scoring contacts come first and the
			// loop below takes the seven highest.
			Collections.sort(ordered, isClient ? scoreSorter : baseSorter);
			int num;
			// num ends as the count taken from history, at most 7; with 4 summaries it ends at 4,
			// leaving three slots for the fill loop.
			for (num = 0; num < 7 && num < ordered.size(); num++) {
				firstPart.add(ordered.get(num).contactId);
			}
			// Fill the remaining slots from the contact list
			if (num < 7) {
				// Walks the full contact list in order, appending each accepted contact not already
				// taken from history until num reaches 7.
				for (int i = 0; 7 - num > 0 && i < ContactManager.INSTANCE.contacts.size(); i++) {
					if (filter.accept(ContactManager.INSTANCE.contacts.getAt(i))
							&& !firstPart.contains(ContactManager.INSTANCE.contacts.getAt(i).getIdString())) {
						contacts.appendItem(ContactManager.INSTANCE.contacts.getAt(i));
						num++;
					}
				}
			}
		}
		// History picks are appended after the fill-in contacts, in HashSet iteration order, so
		// their order on screen does not follow the score.
		for (String id : firstPart) {
			contacts.appendItem(ContactManager.INSTANCE.findContactById(id));
		}
		ListView listView = (ListView) this.findViewById(android.R.id.list);
		adapter = new ContactListAdapter(this, contacts, null, null, null);
		adapter.showSectionHeader = false;
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Uses explicit branches instead of subtracting scores, so large scores cannot overflow into
	 * the wrong sign; a higher score returns -1 and sorts first.
	 */
	private Comparator<ContactUnreadSummary> scoreSorter = new Comparator<ContactUnreadSummary>() {
		@Override
		public int compare(ContactUnreadSummary lhs, ContactUnreadSummary rhs) {
			int lhsScore = scoreContact(lhs);
			int rhsScore = scoreContact(rhs);
			return lhsScore > rhsScore ? -1 : (lhsScore < rhsScore) ? 1 : 0;
		}
	};

	private Comparator<ContactUnreadSummary> baseSorter = new Comparator<ContactUnreadSummary>() {
		@Override
		public int compare(ContactUnreadSummary lhs, ContactUnreadSummary rhs) {
			int lhsScore = baseScore(lhs);
			int rhsScore = baseScore(rhs);
			return lhsScore > rhsScore ? -1 : (lhsScore < rhsScore) ? 1 : 0;
		}
	};

	// Activity score plus the best points of the contact's SMS number labels
	static int scoreContact(ContactUnreadSummary cs) {
		// Only the single best label counts, not the sum, and labels missing from the switch add
		// 0; 1 incoming call, 2 missed calls and Mobile and Home numbers give 3 + 2 + max(25, 5) =
		// 30.
		ContactBunch ci = ContactManager.INSTANCE.findContactById(cs.contactId);
		int numberPoints = 0;
		for (ContactPoint cp : ci.getContactPoints(ContactAction.SMS)) {
			PhoneNumber pointData = cp.getPhoneNumber();
			int points = 0;
			switch (pointData.getLabel()) {
			case Mobile:
				points = 25;
				break;
			case iPhone:
				points = 60;
				break;
			case Android:
				points = 30;
				break;
			case Home:
				points = 5;
				break;
			case Custom:
				points = 10;
				break;
			}
			numberPoints = Math.max(numberPoints, points);
		}
		return (cs.sentMessages * 3) + (cs.incomingCalls * 3)
				+ (cs.outgoingCalls * 5) + cs.receivedMessages + cs.missedCalls
				+ numberPoints;
	}

	/**
	 * Same weights as scoreContact with no label bonus: 2 sent messages, 1 outgoing call and 4 received
	 * messages give 6 + 5 + 4 = 15.
	 */
	static int baseScore(ContactUnreadSummary cs) {
		return (cs.sentMessages * 3) + (cs.incomingCalls * 3)
				+ (cs.outgoingCalls * 5) + cs.receivedMessages + cs.missedCalls;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View v,
			final int position, final long id) {
		// position indexes rows in the order contacts was built in onCreate.
		ContactBunch item = adapter.getItemAt(position);
		new ContactActions(this, item).inviteVia();
	}

}
