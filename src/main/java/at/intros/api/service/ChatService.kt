/*
 * Declares the Retrofit calls for the chat list, searching it, reading one conversation and
 * posting a message to it. Listing and searching share one path, as do reading and posting.
 */
package at.intros.api.service

import at.intros.api.models.BaseArrayModel
import at.intros.api.models.BaseModel
import at.intros.api.models.ChatItem
import at.intros.api.models.ChatMessage
import at.intros.api.models.MessageReturn
import at.intros.api.models.postmodels.PostChatMessage

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatService {
    @GET("chat/latest")
    fun getChatList(@Query("page") page: Int?): Call<BaseArrayModel<ChatItem>>

    /**
     * Shares chat/latest with getChatList; a null search is omitted, so getChatSearchList(null, 1)
     * builds the same request as getChatList(1).
     */
    @GET("chat/latest")
    fun getChatSearchList(
        @Query("search") search: String?,
        @Query("page") page: Int
    ): Call<BaseArrayModel<ChatItem>>

    /**
     * mark_as_read=true is fixed in the path, so every fetch of a conversation sends it.
     */
    @GET("chat/thing/{id}?mark_as_read=true")
    fun getChatMessagesCall(@Path("id") thing_id: Long): Call<BaseArrayModel<ChatMessage>>

    @Headers("Content-type: application/json")
    @POST("chat/thing/{id}")
    fun postChatMessagesCall(
        @Path("id") thing_id: Long, @Body postChatMessage: PostChatMessage
    ): Call<BaseModel<MessageReturn>>
}
