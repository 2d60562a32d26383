/*
 * RecyclerView adapter that shows FAQ titles from whichever list setFaqs gave it, either the full
 * list or a search's filtered list. A tap reports the FAQ's index in FaqList's full list rather
 * than its row number. The listener can therefore index FaqList.faqs directly in both views.
 */
package faqdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the FAQ list: the full list or a search's filtered one.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqHolder> {

    public interface OnItemClickListener {
        /**
         * @param position The tapped FAQ's index in FaqList.faqs, whichever list the rows show.
         */
        void onItemClick(int position);
    }

    private final Context context;
    /**
     * Starts empty, so the adapter shows no rows until setFaqs is called.
     */
    private List<Faq> faqs = new ArrayList<>();
    private OnItemClickListener listener;

    public FaqAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept by reference; the caller notifies the adapter of changes.
     */
    public void setFaqs(List<Faq> faqs) {
        this.faqs = faqs;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FaqHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FaqHolder(LayoutInflater.from(context).inflate(R.layout.item_faq, parent, false));
    }

    @Override
    public void onBindViewHolder(FaqHolder holder, int position) {
        Faq faq = faqs.get(position);
        holder.titleText.setText(faq.getTitle());
        // indexOf looks the tapped Faq up in the full list. Faq keeps Object's equals, so this
        // matches the same object, and a Faq not held by FaqList gives -1. A listener must be set
        // before rows can be tapped.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(FaqList.getInstance().faqs.indexOf(faq)));
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }

    static class FaqHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        FaqHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_faq_title);
        }
    }
}
