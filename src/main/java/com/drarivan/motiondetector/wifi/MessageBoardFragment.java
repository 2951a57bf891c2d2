/*
 * Inflates the board layout and keeps its text view. addMessage turns each action byte into a
 * label from the publisher_actions array and appends it with the current time. toggleVisibility
 * flips the root view between visible and gone.
 */
package com.drarivan.motiondetector.wifi;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarivan.motiondetector.R;

import message.PublisherMessage;

/**
 * The monitor's board: one line per message from the detector, newest last, with its time.
 */
public class MessageBoardFragment extends Fragment {
    private TextView messagesText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_board, container, false);
        messagesText = view.findViewById(R.id.messageBoardText);
        return view;
    }

    public void addMessage(PublisherMessage message) {
        // Messages that arrive before onCreateView are dropped.
        if (messagesText == null) {
            return;
        }
        String[] actions = getResources().getStringArray(R.array.publisher_actions);
        // Indexes outside the array, including negative bytes, show the raw number; for example,
        // action -1 shows "-1".
        String text = message.action >= 0 && message.action < actions.length
                ? actions[message.action] : String.valueOf(message.action);
        // Stamped with the time it is shown, on a 24-hour clock.
        messagesText.append(DateFormat.format("HH:mm:ss", System.currentTimeMillis()) + "  " + text + "\n");
    }

    public void toggleVisibility() {
        View view = getView();
        if (view != null) {
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }
}
