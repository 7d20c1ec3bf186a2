package com.midero.novel.bean;

public class SignRecommendBook extends Books.Book {
}
