package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.emoji.Emojicon;

/** Stand-in for the supernova emoji library (not served): a grid of emoji to tap. */
public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public EmojiconGridView(Context context, final Emojicon[] emojicons, final OnEmojiconClickedListener[] listener) {
        super(context);
        setNumColumns(7);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojicons.length;
            }

            @Override
            public Object getItem(int position) {
                return emojicons[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextSize(28);
                text.setText(emojicons[position].getEmoji());
                return text;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener[0] != null)
                    listener[0].onEmojiconClicked(emojicons[position]);
            }
        });
    }
}
