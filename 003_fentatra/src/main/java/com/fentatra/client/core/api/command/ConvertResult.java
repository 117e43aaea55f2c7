/*
 * Immutable pair of an image result and an AWS result, each stored exactly as the constructor
 * receives it.
 */
package com.fentatra.client.core.api.command;

public class ConvertResult {
    private final ImageResult image;
    private final AwsResult aws;

    public ConvertResult(ImageResult image, AwsResult aws) {
        this.image = image;
        this.aws = aws;
    }

    public ImageResult getImage() {
        return image;
    }

    public AwsResult getAws() {
        return aws;
    }
}
