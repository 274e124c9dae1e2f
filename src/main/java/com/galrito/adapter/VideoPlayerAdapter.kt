/*
 * Shows a list of videos, each with its title, a reformatted publish time and a thumbnail loaded
 * by Glide. Tapping a row opens VideoActivity with the video's id, title, url, shown time and
 * description as extras. The context must be an Activity, because both Glide and the transition
 * animation cast it.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galrito.others.VideoActivity
import com.galrito.others.VideoDetails
import com.udbodhan.rkm.R

class VideoPlayerAdapter(private var list:List<VideoDetails>, private var context:Context):RecyclerView.Adapter<VideoPlayerAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View):RecyclerView.ViewHolder(view){
        var image = view.findViewById<ImageView>(R.id.video_image)!!
        var time = view.findViewById<TextView>(R.id.time)!!
        var video_title = view.findViewById<TextView>(R.id.video_title)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.videolist,parent,false))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val video = list[position]
        // Turns an ISO-style "<date>T<time>Z" value into "<date> at <time>". Every "T" and "Z" is
        // replaced, not only the separators.
        holder.time.text = video.publishTime.replace("T", " at ").replace("Z", "")
        holder.video_title.text = video.videoName

        Glide.with(context as Activity).load(video.url).into(holder.image)
        holder.itemView.setOnClickListener{
            val intent= Intent(context, VideoActivity::class.java)
            intent.putExtra("DATA",video.videoId)
            intent.putExtra("title", video.videoName)
            intent.putExtra("url", video.url)
            // Passes the already reformatted text from the row, not the raw publishTime.
            intent.putExtra("time", holder.time.text.toString())
            intent.putExtra("desc", video.videoDesc)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
    }
}
