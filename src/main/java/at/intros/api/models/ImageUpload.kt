package at.intros.api.models

/**
 * The server's receipt for an uploaded profile picture; nothing in it is read.
 */
class ImageUpload
