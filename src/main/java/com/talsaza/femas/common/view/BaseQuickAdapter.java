package com.talsaza.femas.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * 简化版本的adapter,不支持header等操作
 *
 * @param <D> The data type
 */
public abstract class BaseQuickAdapter<D, V extends BaseViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int layoutResId;
    private final List<D> items;
    private OnClickListener<D> clickListener;

    /**
     * @param items the data
     */
    public BaseQuickAdapter(List<D> items, @LayoutRes int layoutResId) {
        this.items = items;
        this.layoutResId = layoutResId;
    }

    /**
     * The listener receives the bound item view, the row's current adapter position and the item
     * captured at bind time. Nothing happens while no listener is set.
     */
    private void dispatchClick(View parent, int position, Object item, View view) {
        if (clickListener != null) {
            //从[D, V extends ViewHolder]中获取到了D,所以此处强转没有问题
            @SuppressWarnings("unchecked") D castItem = (D) item;
            clickListener.onClick(parent, position, castItem);
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Implement this method and use the helper to adapt the view to the given item.
     *
     * @param holder A fully initialized helper.
     * @param item The item that needs to be displayed.
     */
    protected abstract void onBindViewHolder(V holder, D item);

    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions past the end of the list are skipped rather than throwing. The holder is
        // assumed to be the V created by onCreateViewHolder.
        if (holder != null && items != null && items.size() > position) {
            V castHolder = (V) holder;
            D item = items.get(position);
            onBindViewHolder(castHolder, item);
            View view = castHolder.getView();
            // The listener is replaced on every bind, so the captured item always belongs to the
            // latest binding of this view; the position is read at click time, as rows shift.
            view.setOnClickListener(
                    v -> dispatchClick(view, holder.getBindingAdapterPosition(), item, v));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing attachToRoot false lets RecyclerView attach the view itself, while parent still
        // supplies the layout params.
        View view = inflater.inflate(layoutResId, parent, false);
        return onCreateViewHolder(view);
    }

    /**
     * 通过子类声明的第二个泛型参数反射创建ViewHolder
     *
     * @param view the item view
     * @return ViewHolder   or null
     */
    @SuppressWarnings("unchecked")
    protected V onCreateViewHolder(View view) {
        // Only works when the concrete class directly extends BaseQuickAdapter with real type
        // arguments, as an anonymous `new BaseQuickAdapter<Item, Holder>(...) {}` does. V must
        // declare a constructor taking one View; private ones are reached through setAccessible.
        // Otherwise this returns null, and subclasses must override it.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            final Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            if (types.length > 1 && types[1] instanceof Class) {
                Class<?> holderClass = (Class<?>) types[1];
                try {
                    Constructor<?> constructor = holderClass.getDeclaredConstructor(View.class);
                    constructor.setAccessible(true);
                    return (V) constructor.newInstance(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 设置点击监听
     *
     * @param listener 监听
     */
    public void setClickListener(OnClickListener<D> listener) {
        clickListener = listener;
    }

    public interface OnClickListener<D> {
        /**
         * @param view 点击的视图
         * @param position 点击的位置
         * @param item 点击的数据
         */
        void onClick(View view, int position, D item);
    }
}
